package unnamed;

// A style block that list and form pages hand to Page.addStyle for the next item.
public class Style extends StyleBuilder {
}
