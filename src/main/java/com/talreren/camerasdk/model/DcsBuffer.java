package com.talreren.camerasdk.model;

/**
 * 用于管理image/document的缓存，定义其抽象存取方法，子类具体实现.
 */
public abstract class DcsBuffer {

    /**
     * 获取元素的实例，这里就是image/document
     *
     * @param index 索引
     * @return 实例对象
     */
    public abstract DcsImage get(int index);

    /**
     * 获取元素的总数
     *
     * @return 个数
     */
    public abstract int getCount();

    /**
     * 添加Image到缓存中
     *
     * @param dcsImage 要添加的Image
     */
    public abstract void appendImage(DcsImage dcsImage);

    /**
     * 添加Document到缓存中
     *
     * @param dcsDocument 要添加的document
     */
    public abstract void appendDocument(DcsDocument dcsDocument);

    /**
     * 在特定的index位置插入Image
     */
    public abstract void insertImage(DcsImage dcsImage, int index);

    /**
     * 在特定的index位置插入document
     */
    public abstract void insertDocument(DcsDocument dcsDocument, int index);

    /**
     * 用Image替换指定位置的元素
     */
    public abstract void replaceWithImage(DcsImage dcsImage, int index);

    /**
     * 用document替换指定位置的元素
     */
    public abstract void replaceWithDocument(DcsDocument dcsDocument, int index);

    /**
     * 交换指定位置的两个元素
     */
    public abstract void swap(int start, int end);

    /**
     * 删除指定位置的元素
     */
    public abstract void delete(int index);

    /**
     * 删除所有对象
     */
    public abstract void deleteAll();

    /**
     * 获取当前对象的位置
     *
     * @return 当前对象的位置
     */
    public abstract int getCurrentIndex();

    /**
     * 设置当前对象的位置
     *
     * @param index 当前对象的位置
     */
    public abstract void setCurrentIndex(int index);


}
