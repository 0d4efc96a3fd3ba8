package unnamed;

// The type of AppContext's field "permissions"; no code reads or writes the field, so it has no members.
public final class PermissionTable {
}
