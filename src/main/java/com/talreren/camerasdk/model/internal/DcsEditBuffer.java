/*
 * Keeps the buffer's images in order, alongside a same-ordered list of DcsSourceBean entries for
 * JPEG copies written to a "dcsbuffer" folder in the app's files directory. Each change checks its
 * index, updates both lists (through put, or directly for swap and delete) and then calls
 * notifyChange. notifyChange records the new current index and posts the events. The two lists
 * must always match in length and order, because an index found in one is used on the other.
 */
package com.talreren.camerasdk.model.internal;

import android.content.Context;
import android.graphics.Bitmap;

import com.talreren.camerasdk.exception.DcsFileWriteException;
import com.talreren.camerasdk.exception.DcsValueNotValidException;
import com.talreren.camerasdk.exception.DcsValueOutOfRangeException;
import com.talreren.camerasdk.model.DcsBuffer;
import com.talreren.camerasdk.model.DcsDocument;
import com.talreren.camerasdk.model.DcsImage;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The SDK's buffer, shared by the camera, the gallery, the editors and the IO. Each entry is kept
 * with its files in the app's own storage (see DcsSourceBean); every change posts a
 * BufferChangeEvent, and a change of the current entry also posts a ShowEditorImageEvent.
 */
public class DcsEditBuffer extends DcsBuffer {
    private static final String SOURCE_TYPE_IMG = "img";
    private static final String SOURCE_TYPE_DOC = "doc";

    private final File dir;
    private final List<DcsImage> images = new ArrayList<>();
    private final List<DcsSourceBean> beans = new ArrayList<>();
    /**
     * -1 means there is no current entry; it holds only while the buffer is empty or after
     * deleteAll.
     */
    private int currentIndex = -1;
    /**
     * Name of the entry at currentIndex when notifyChange last ran. A different entry landing on
     * the same index still counts as a move.
     */
    private String currentName;

    public DcsEditBuffer(Context context) {
        dir = new File(context.getFilesDir(), "dcsbuffer");
        dir.mkdirs();
    }

    @Override
    public DcsImage get(int index) {
        checkIndex(index, images.size());
        return images.get(index);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public void appendImage(DcsImage dcsImage) {
        addImage(dcsImage, false);
    }

    @Override
    public void appendDocument(DcsDocument dcsDocument) {
        addImage(dcsDocument, false);
    }

    /**
     * Appends an image or a document; the new entry becomes the current one when asked, or when
     * the buffer was empty.
     */
    public void addImage(DcsImage dcsImage, boolean setCurrent) {
        int index = images.size();
        put(dcsImage, index, false);
        // On an empty buffer currentIndex is -1, so the appended entry at index 0 becomes current
        // even when setCurrent is false.
        notifyChange(BufferChangeEvent.APPEND, setCurrent || currentIndex < 0 ? index : currentIndex);
    }

    @Override
    public void insertImage(DcsImage dcsImage, int index) {
        // The bound is size + 1 so that index == size, the end position, is allowed.
        checkIndex(index, images.size() + 1);
        put(dcsImage, index, false);
        notifyChange(BufferChangeEvent.INSERT, index);
    }

    @Override
    public void insertDocument(DcsDocument dcsDocument, int index) {
        insertImage(dcsDocument, index);
    }

    @Override
    public void replaceWithImage(DcsImage dcsImage, int index) {
        checkIndex(index, images.size());
        put(dcsImage, index, true);
        notifyChange(BufferChangeEvent.REPLACE, currentIndex);
    }

    @Override
    public void replaceWithDocument(DcsDocument dcsDocument, int index) {
        replaceWithImage(dcsDocument, index);
    }

    @Override
    public void swap(int start, int end) {
        checkIndex(start, images.size());
        checkIndex(end, images.size());
        // List.set returns the old element, so this one line exchanges the two entries; beans are
        // swapped the same way to keep both lists aligned.
        images.set(start, images.set(end, images.get(start)));
        beans.set(start, beans.set(end, beans.get(start)));
        int current = currentIndex == start ? end : currentIndex == end ? start : currentIndex;
        notifyChange(BufferChangeEvent.SWAP, current);
    }

    @Override
    public void delete(int index) {
        checkIndex(index, images.size());
        images.remove(index);
        deleteFiles(beans.remove(index));
        // Example: three entries, current 2, delete(2) leaves size 2, so current becomes 1.
        // Deleting the current entry elsewhere keeps the index, which now names the next entry, so
        // a ShowEditorImageEvent follows. Deleting the only entry gives -1.
        int current = currentIndex > index || currentIndex == images.size() ? currentIndex - 1 : currentIndex;
        notifyChange(BufferChangeEvent.DELETE, current);
    }

    @Override
    public void deleteAll() {
        for (DcsSourceBean bean : beans) {
            deleteFiles(bean);
        }
        images.clear();
        beans.clear();
        notifyChange(BufferChangeEvent.DELETE_ALL, -1);
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void setCurrentIndex(int index) {
        checkIndex(index, images.size());
        // Choosing the entry that is already current posts no event.
        if (index != currentIndex) {
            notifyChange(BufferChangeEvent.CURRENT_INDEX, index);
        }
    }

    /**
     * The entry's files, or null for an index out of range.
     */
    public DcsSourceBean getSourceBean(int index) {
        return index >= 0 && index < beans.size() ? beans.get(index) : null;
    }

    public List<DcsSourceBean> getSourceList() {
        // A copy, so callers cannot change the buffer's own list.
        return new ArrayList<>(beans);
    }

    /**
     * The index of the entry of that name, or -1.
     */
    public int getIndexByName(String name) {
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void put(DcsImage image, int index, boolean replace) {
        if (image == null) {
            throw new DcsValueNotValidException("image");
        }
        // A replacement keeps the entry's name, so its JPEG is written over the old file of that
        // name.
        String name = replace ? beans.get(index).getName() : UUID.randomUUID().toString();
        // For a document the original image is stored at path and getImage() goes to the "_thumb"
        // file; for a plain image both paths name one file.
        String path = write(image instanceof DcsDocument ? ((DcsDocument) image).getOriginalImage() : image.getImage(), name);
        DcsSourceBean bean;
        if (image instanceof DcsDocument) {
            List<Integer> points = new ArrayList<>();
            for (int point : ((DcsDocument) image).getDocumentBoundary()) {
                points.add(point);
            }
            // Boundary values are copied into a list in the order getDocumentBoundary gives them.
            bean = new DcsSourceBean(name, path, write(image.getImage(), name + "_thumb"), points, SOURCE_TYPE_DOC);
        } else {
            bean = new DcsSourceBean(name, path, path, null, SOURCE_TYPE_IMG);
        }
        if (replace) {
            images.set(index, image);
            beans.set(index, bean);
        } else {
            images.add(index, image);
            beans.add(index, bean);
        }
    }

    private String write(Bitmap bitmap, String name) {
        File file = new File(dir, name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95; an IOException from opening or closing the stream becomes a
            // DcsFileWriteException carrying the file path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            throw new DcsFileWriteException(file.getPath());
        }
        return file.getPath();
    }

    private void deleteFiles(DcsSourceBean bean) {
        new File(bean.getPath()).delete();
        // For an image this is the same file as the line above; that second delete just returns
        // false.
        new File(bean.getThumbpath()).delete();
    }

    private void notifyChange(int action, int current) {
        // Runs after the lists are changed, so current must be a valid index into beans or
        // negative.
        String name = current >= 0 ? beans.get(current).getName() : null;
        boolean moved = current != currentIndex || !Objects.equals(name, currentName);
        currentIndex = current;
        currentName = name;
        EventBus.getDefault().post(new BufferChangeEvent(action));
        // ShowEditorImageEvent follows the BufferChangeEvent, and only when the current index or
        // the entry at it changed.
        if (moved) {
            EventBus.getDefault().post(new ShowEditorImageEvent());
        }
    }

    private static void checkIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new DcsValueOutOfRangeException("index");
        }
    }
}
