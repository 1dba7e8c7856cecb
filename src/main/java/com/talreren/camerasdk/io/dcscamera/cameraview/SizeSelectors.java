package com.talreren.camerasdk.io.dcscamera.cameraview;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds SizeSelectors: one from a filter, and one that keeps only what two selectors both keep.
 */
public class SizeSelectors {

    public interface SizeFilter {
        boolean accept(Size size);
    }

    /**
     * Keeps the sizes the filter accepts, in their order.
     */
    public static SizeSelector custom(final SizeFilter filter) {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                // A new list, so source is never changed; it is empty when the filter accepts
                // nothing.
                List<Size> result = new ArrayList<>();
                for (Size size : source) {
                    if (filter.accept(size)) {
                        result.add(size);
                    }
                }
                return result;
            }
        };
    }

    /**
     * Keeps the sizes that the first selector keeps and the second keeps of those.
     */
    public static SizeSelector both(final SizeSelector first, final SizeSelector second) {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                // Second sees only what first kept, so a size dropped by first never comes back,
                // and the order follows first's result.
                return second.select(first.select(source));
            }
        };
    }
}
