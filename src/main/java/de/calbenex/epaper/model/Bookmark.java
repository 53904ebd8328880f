/*
 * A bookmark as a plain entity: an id, a title, the sku of its issue and a page number, each with
 * a getter and a setter.
 */
package de.calbenex.epaper.model;

/**
 * Bookmark Entity
 */
public class Bookmark
{
    /**
     * Stays zero until setId is called; neither constructor sets it.
     */
    private long id;

    private String title;

    private String sku;

    private int pageNumber;

    /**
     * Leaves title and sku null and the page number 0 until the setters are called.
     */
    public Bookmark()
    {
    }

    /**
     * The page number is the zero-based page index of the issue with this sku.
     */
    public Bookmark(String title, String sku, int pageNumber)
    {
        this.setTitle(title);
        this.setSku(sku);
        this.setPageNumber(pageNumber);
    }

    public long getId()
    {
        return this.id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getSku()
    {
        return this.sku;
    }

    public void setSku(String sku)
    {
        this.sku = sku;
    }

    public int getPageNumber()
    {
        return this.pageNumber;
    }

    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }
}
