/*
 * Decodes page images on a background thread and caches them in ResourceCache. getImage builds a
 * cache key from the image's bytes index and target size and returns the cached image if there is
 * one. On a miss it returns null, starts the singleton thread if it is not alive and appends a
 * five-slot task to the shared queue. run waits on lock while the queue is empty, decodes the
 * images of visible blocks, counts each entry in the page's processedImages and refreshes the app.
 * getImage never notifies lock, so a waiting loader resumes only after wakeUp is called.
 * buildKeyTable and computeSize produce the same keys for every image of a page.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends Thread {

    /**
     * Shared between caller threads and the loader; each entry is {Page, Resource block, cache
     * key, int[]{elementOffset, bytesIndex}, int[] target size}, the layout run reads back.
     */
    private Vector queue = new Vector();
    
    /**
     * Monitor used only for the wait in run and the notify in wakeUp.
     */
    private Object lock = new Object();
    
    /**
     * Created eagerly but only started by the first cache miss in getImage.
     */
    private static ImageLoader instance = new ImageLoader();

    private ImageLoader () {
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    public final void run() {
        for (;;) {
            try {

                if (queue == null || queue.size() == 0) {
                    try {
                        synchronized (lock) {
                            // Size is checked again under the lock so the loader does not wait
                            // when an entry arrived between the outer check and taking the lock.
                            if (queue.size() == 0)
                                lock.wait();
                        }
                    } catch (InterruptedException e) {}
                }
                
                if (Platform.isFlagSet(262144)) {
                    // purge the cache for the first queued page before loading new images
                    try {
                        // elementAt(0) throws if the queue is empty after a wake; the catch
                        // ignores that.
                        ResourceCache.purge(1,
                                            (Page)((Object[])queue.elementAt(0))[0]);
                    } catch (Throwable t)  {}
                }
                
                boolean scaled;
                // count records how many entries this pass read; -1 marks a page whose state has
                // flag 1, which clears the queue below.
                int w = -1, h = -1, dw = -1, dh = -1, count = 0;
                long lastUpdate = System.currentTimeMillis();

                
                for (int i = 0; i < queue.size(); i++) {
                    count = i + 1;
                    try {
                        Object[] queueTask = (Object[])queue.elementAt(i);
                        int elementOffset, bytesIndex;
                        int[] actualSize;
                        if (queueTask != null && queueTask.length == 5) {
                            Page p = (Page)queueTask[0];
                            Resource block = (Resource)queueTask[1];

                            elementOffset = ((int[]) queueTask[3])[0];
                            bytesIndex =  ((int[]) queueTask[3])[1];
                            actualSize = ((int[])queueTask[4]);
                            // Flag 1 in the page state ends the pass at once; -1 skips the
                            // per-entry removal and reaches removeAllElements.
                            if (StreamUtil.hasFlag(p.state, 1)) {
                                count = -1;
                                break;
                            }
                            // If sizing throws, w, h, dw and dh keep the values from the previous
                            // entry, or -1 on the first.
                            try {
                                scaled = p.isScaled();
                                w = (scaled) ? Page.getScaledWidth() : (int)p.width;
                                h = (scaled) ? p.scaledHeight : p.height;
                                dw = (scaled) ? p.scaleX(p.displayWidth)     : (int)p.displayWidth;
                                dh = (scaled) ? p.scaleY(p.displayHeight) : (int)p.displayHeight;
                            } catch (Exception ex) { }
                            // Invisible blocks are counted as processed but not decoded, so a
                            // later getImage for them misses and queues them again.
                            if (p.isBlockVisible(block, elementOffset, w , h ,dw, dh, 0)) {
                                // Checked again because repeated getImage calls can queue the same
                                // key several times before the first decode finishes.
                                if (ResourceCache.getInstance().getImage(queueTask[2]) == null) {
                                    ResourceCache.put(queueTask[2], loadImageSafely(p, bytesIndex, actualSize));
                                }
                            }

                            p.processedImages++;
                            long time = System.currentTimeMillis();
                            
                            // Refresh is throttled: with entries finishing 100, 250 and 400 ms
                            // after lastUpdate, only the third refreshes and resets the timer. The
                            // last entry in the queue refreshes regardless.
                            if ((time - lastUpdate) >= 300) {
                                AppContext.getInstance().refresh();
                                lastUpdate = System.currentTimeMillis();
                            }
                            else if (i == queue.size() - 1) {
                                AppContext.getInstance().refresh();
                            }
                        }
                        
                    } catch (Throwable t) { continue; }
                }
    

                // size() is re-read on every pass of the loop, so entries added while it runs are
                // processed. The entries read are then removed, and one queued after the last read
                // stays for the next pass; a stopped page empties the whole queue.
                for (; count > 0; count--) {
                    // Example: three entries processed give count 3, so the three head entries are
                    // removed and count ends at 0.
                    queue.removeElementAt(0);
                }
                // Zero means a normal pass; only the stopped-page value -1 reaches
                // removeAllElements.
                if (count == 0) {
                    continue;
                }
                queue.removeAllElements();
            } catch (Throwable t) {
                // Any failure just restarts the loop, so the loader thread keeps running.
                continue;
            }   
        }
    }

    /**
     * Never returns null: a failed decode yields StreamUtil.brokenImage. On OutOfMemoryError it
     * counts an image error, purges this page's cache and retries once. If the purge itself
     * throws, it still retries once. Any other failure counts an error without retrying.
     */
    private static Image loadImageSafely(Page p, int bytesIndex, int[] actualSize) {
        Image image = null;
        try {
            image = decodeImage(p, bytesIndex, actualSize);
        }
        catch (OutOfMemoryError er) {
            TransferWorker.addStat(TransferWorker.imageErrors , 1L, true);
            try {
                ResourceCache.purge(1, p);
            }
            catch (Throwable t) {
                try {
                    image = decodeImage(p, bytesIndex, actualSize);
                }
                catch (Throwable tt) {
                }
                return (image == null ?  StreamUtil.brokenImage : image);
            }
            try {
                image = decodeImage(p, bytesIndex, actualSize);
            }
            catch (Throwable t) {
            }
            return (image == null ?  StreamUtil.brokenImage : image);
        }
        catch (Throwable tRow) {
            TransferWorker.addStat(TransferWorker.imageErrors, 1L, true);
        }
        
        return (image == null ?  StreamUtil.brokenImage : image);
    }
      

    
    /**
     * Decodes the bytes at bytesIndex and, when actualSize is given and differs from the decoded
     * size, scales to it. Example: a 40x30 image with actualSize {80,60} is scaled. Returns null
     * when the slot is null or decoding fails. OutOfMemoryError is not an Exception, so it passes
     * out to loadImageSafely's retry.
     */
    private static Image decodeImage (Page p, int bytesIndex, int[] actualSize) {
        Image img = null;
        try {
            byte[] bytes;
            if ((bytes = (byte[])p.imageBytes.elementAt(bytesIndex)) != null) {
                try {
                    img = StreamUtil.createImage(bytes, bytes.length);
                    int w = img.getWidth(), h = img.getHeight();
                    if (actualSize != null && (h != actualSize[1] || w != actualSize[0])) {
                        img = StreamUtil.scaleImage(img, actualSize[0], actualSize[1]);
                    }                    
                } catch (Exception e) {
                    // Clearing the slot makes later getImage calls return null for this source
                    // instead of queueing the bad bytes again.
                    p.imageBytes.setElementAt(null, bytesIndex);
                }
            }
            
        } catch (Exception e2) { }
        
        return img;
    }

    
    /**
     * Builds a Hashtable of the cache keys of all images contained in the given page.
     * Returns null if the page is null, has no resources or has state flag 1 set.
     * 
     * @param p page containing image resources
     * @return hashtable with each key mapped to itself
     */
    public static Hashtable buildKeyTable(Page p) {
        if (p == null || p.resources == null || StreamUtil.hasFlag(p.state, 1)) {
            return null;
        }
        Hashtable keyTable = new Hashtable(32);
        Long checksum = null;
        int  sourceIndex = -1, dw = -1, dh = -1;
        boolean scaled = p.isScaled();
        int[] viewSize = new int[] { (scaled) ? Page.getScaledWidth() : (int)p.width,
                                     (scaled) ? p.scaledHeight : p.height,
                                     (scaled) ? p.scaleX(p.displayWidth)     : (int)p.displayWidth,
                                     (scaled) ? p.scaleY(p.displayHeight) : (int)p.displayHeight };
        int[] size;
        
        int[] childIndex = new int[] { -1 };
        Resource[] block = new Resource[] { p.rootBlock };
        byte[] data;
        // block and childIndex are one-element arrays that nextImage reads and updates as a walk
        // cursor over the resource tree.
        while ((data = p.resources.nextImage(p.rootBlock, 
                                  -2310491728513387781L, viewSize,
                                  block, 
                                  childIndex,
                                  1)) != null)
        {
            int type = Resource.getElementType(data);
            // SVG elements take their source from the preload attribute when the element byte is
            // 3, else from the image source attribute, and their size from the containing block.
            if (Page.isSvgElement(data[0])) {
                sourceIndex = Resource.findAttribute(data, data[0] == 3 ? 
                                   Page.preloadSourceAttr : Page.imageSourceAttr, 0);
                dw = block[0].getWidth(p,childIndex [0]);
                dh = block[0].getHeight(p,childIndex [0]);
            } else if (type != -1 && (sourceIndex = p.attributeTable.lookup(type, 51)) != -1 ) {
                size  = StreamUtil.getImageSize(p.resources.getBytes(sourceIndex));
                dw = size[0];
                dh = size[1];
                // The shift makes 256 a factor of one: a 100x50 image at zoom 512 gives 200x100.
                // Zoom at or below 256 keeps the intrinsic size.
                if (p.zoom > 256) {
                    dw = (size[0] * p.zoom) >> 8;
                    dh = (size[1] * p.zoom) >> 8;
                }
            }
            // When the current child is itself a Resource, the walk descends into it and restarts
            // at index -1.
            if (block[0].children[childIndex [0]] instanceof Resource) {
                block[0] = (Resource)block[0].children[childIndex [0]];
                childIndex [0] = -1;
            }

            byte[] imageData;
            if (sourceIndex != -1 && p.resources.getBytes(sourceIndex) != null && 
                (imageData  = p.resources.getBytes(sourceIndex)) != null)  {            
                // The index is derived the same way as in getImage, so the keys collected here
                // equal the keys getImage caches under.
                int index = (p.isRemapped(sourceIndex)) 
                    ? p.getRemappedIndex(sourceIndex): ((Integer)p.imageRefs.elementAt(sourceIndex)).intValue();
                    size = ImageLoader.computeSize(p,data,index,dw,dh);
                    checksum = StreamUtil.imageKey(imageData, index,  size[0], size[1]);
                    keyTable.put(checksum, checksum);
                }
            }
        return keyTable;
    }
        
        
    /**
     * With intrinsic sizing, the element's attributes 42 and 43 give the size, falling back to the
     * decoded size of the image bytes when either is not positive. A scaled page then scales each
     * side, with a floor of 1. Otherwise the given dw and dh are returned.
     */
    public static int[] computeSize(Page p, byte[] data, int index, int dw, int dh) {
        int[] size = null;
        if (p.usesIntrinsicSize()) {
            int type = Resource.getElementType(data);
            int width = 0;
            int height = 0;
            if (type != -1) {
                width = Resource.getAttribute(42, type, p, 0);
                height = Resource.getAttribute(43, type, p, 0);
            } 
            if (width <= 0 || height <= 0) {
                size =  StreamUtil.getImageSize((byte []) p.imageBytes.elementAt(index));
            } else {
                size = new int[] { width, height };
            }
            if (p.isScaled()) {
                size[0] = Math.max(p.scale(size[0]), 1);
                size[1] = Math.max(p.scale(size[1]), 1);                    
            }    
        }
        else {
            size = new int[] {dw , dh };
        }
        return size; 
    }
    
    public static void clearCache() {
        ResourceCache.purge(1, null);
    }
    
    
    /**
     * Returns the cached image or null, never decoding on the caller's thread except for flag 1
     * sources. Those load directly from an "ext:li:" url and are not cached here. A missing or
     * out-of-range bytes index or a null bytes slot returns null without queueing.
     */
    public static Image getImage(Page p, Resource block, int elementOffset, int flags, int sourceIndex, int[] actualSize, boolean isFile) {
     
        if (StreamUtil.hasFlag(flags, 1)) {
            String url;
            if (!StreamUtil.isEmpty((url = StreamUtil.bytesToString((byte[])p.sourceUrls.elementAt(sourceIndex)))) &&
                url.startsWith("ext:li:")) {       
                return Strings.loadImage(StreamUtil.decodePath(url.substring("ext:li:".length())));
            }
            return null;
        }
        Object key = null;
        Object imageRef;
        int bytesIndex = -1;
        if ((imageRef = p.imageRefs.elementAt(sourceIndex)) != null) {
            bytesIndex = (p.isRemapped(sourceIndex))
                ? p.getRemappedIndex(sourceIndex) : ((Integer)imageRef).intValue();
        }

        if (bytesIndex < 0 || bytesIndex >= p.imageBytes.size() || p.imageBytes.elementAt(bytesIndex) == null) {
            return null;
        }
        
        // For files the caller's actualSize is used as the target size as it stands.
        if (!isFile) {
            actualSize = ImageLoader.computeSize(p,
                Page.getElementData(block, elementOffset),bytesIndex,actualSize[0], actualSize[1]);
        }
        
        key = ImageLoader.cacheKey(p, bytesIndex, actualSize);


        Image img = ResourceCache.getInstance().getImage(key);
        
        // if the img was not cached, queue it for loading in the background
        try {
            if (img == null && key != null) {
                int ref = bytesIndex;
                int[] d2 = actualSize;
                Object k = key;
                int kd = elementOffset;
                Resource b = block;
                Page pg = p;
                
                if (k != null) {
                    try {
                        if (instance == null) {
                            instance = new ImageLoader();
                        }
                        
                        // run never returns, so start runs only on the first miss while the thread
                        // is not alive.
                        if (!instance.isAlive()) {
                            instance.start();
                        }
                    } catch (Exception ex) { }
                    
                    // Slots must stay in the order run reads them: page, block, key,
                    // {elementOffset, bytesIndex}, size.
                    instance.queue.addElement(new Object[] {pg,
                            b, k, new int[] {kd, ref}, d2} );
                }
            } 
        } catch (Exception e) {
        }
        
        return img;
    }
    
    
    
    /**
     * Builds the cache key for the image bytes stored at the given index,
     * for the given target size.
     * 
     * @param p parent page
     * @param imgBytesRef index of the image bytes in the page
     * @param actualSize final size the image should be drawn in
     * @return the cache key
     */
    public static Object cacheKey(Page p, int imgBytesRef, int[] actualSize) {
        byte[] cachedBytes;
        Object cachedImage;
        cachedBytes = (byte[]) p.imageBytes.elementAt(imgBytesRef);

        // The key depends on the bytes, the index and both dimensions, so the same image drawn at
        // two sizes gets two cache entries.
        cachedImage = StreamUtil.imageKey(
                cachedBytes, 
                imgBytesRef, 
                actualSize[0], 
                actualSize[1]);
        
        return cachedImage;
    }
    
    
    public static void wakeUp() {
        // With an empty queue there is nothing to load, so no notify is sent.
        if (instance == null || instance.queue == null || instance.queue.size() <= 0) {
            return;
        } else {
            synchronized (instance.lock) {
                instance.lock.notify();                
            }
        }       
    }
}
