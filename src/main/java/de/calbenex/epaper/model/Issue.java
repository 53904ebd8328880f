/*
 * Holds one issue of the publication (SKU, title, topics, price, cover, table-of-contents and
 * download locations, plus bought and favorite flags) and builds it from a property-list
 * dictionary, a JSON object, explicit values or an Android Parcel. The dictionary and JSON
 * constructors always set id to 0 and both flags to false. Only the explicit and Parcel
 * constructors carry an id and flags in. writeToParcel and the private Parcel constructor must
 * list the fields in the same order, because a Parcel is read back purely by position.
 */
package de.calbenex.epaper.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.NSDictionary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issue Entity
 */
public class Issue implements Parcelable
{
    private long id;

    private String sku;

    private String title;

    private String topics;

    private String price;

    private String cover;

    private String toc;

    private String issue;

    private boolean isBought;

    private boolean isFavorite;

    public Issue()
    {
    }

    /**
     * Topics and Toc URL are optional keys and default to an empty string. Any exception while
     * reading the other keys is printed and swallowed. The object then keeps the fields set before
     * the failure and leaves the rest at their defaults (null strings, false flags).
     */
    public Issue(NSDictionary issuePropertyList)
    {
        try
        {
            this.setId(0);
            this.setSku(issuePropertyList.objectForKey("ID").toString());
            this.setTitle(issuePropertyList.objectForKey("Title").toString());
            this.setTopics("");
            if (issuePropertyList.containsKey("Topics"))
            {
                this.setTopics(issuePropertyList.objectForKey("Topics").toString());
            }
            this.setPrice(issuePropertyList.objectForKey("Price").toString());
            this.setCover(issuePropertyList.objectForKey("Cover URL").toString());
            this.setToc("");
            if (issuePropertyList.containsKey("Toc URL"))
            {
                this.setToc(issuePropertyList.objectForKey("Toc URL").toString());
            }
            this.setIssue(issuePropertyList.objectForKey("Download URL").toString());
            this.setIsBought(false);
            this.setIsFavorite(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every key is read with getString, so all seven are required. The first JSONException stops
     * the copying: fields read before it stay set and later ones stay null, and the caller gets a
     * partly filled Issue instead of an exception.
     */
    public Issue(JSONObject jsonObject)
    {
        try
        {
            this.setId(0);
            this.setSku(jsonObject.getString("sku"));
            this.setTitle(jsonObject.getString("title"));
            this.setTopics(jsonObject.getString("topics"));
            this.setPrice(jsonObject.getString("price"));
            this.setCover(jsonObject.getString("cover"));
            this.setToc(jsonObject.getString("toc"));
            this.setIssue(jsonObject.getString("issue"));
            this.setIsBought(false);
            this.setIsFavorite(false);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The int id is widened to the long field, so stored ids above the int range cannot come in
     * through this constructor.
     */
    public Issue(int id, String sku, String title, String topics, String price, String cover, String toc, String issue, boolean isBought, boolean isFavorite)
    {
        this.setId(id);
        this.setSku(sku);
        this.setTitle(title);
        this.setTopics(topics);
        this.setPrice(price);
        this.setCover(cover);
        this.setToc(toc);
        this.setIssue(issue);
        this.setIsBought(isBought);
        this.setIsFavorite(isFavorite);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; swapping two reads would
     * put one field's value into another. Flags come back true for any positive int, matching the
     * 1 or 0 written for them.
     */
    private Issue(Parcel in)
    {
        this.setId(in.readLong());
        this.setSku(in.readString());
        this.setTitle(in.readString());
        this.setTopics(in.readString());
        this.setPrice(in.readString());
        this.setCover(in.readString());
        this.setToc(in.readString());
        this.setIssue(in.readString());
        this.setIsBought((in.readInt() > 0));
        this.setIsFavorite((in.readInt() > 0));
    }

    /**
     * Lets Android rebuild an Issue passed through an Intent or Bundle, as in the "issue" extra
     * used when opening a PDF.
     */
    public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>()
    {
        public Issue createFromParcel(Parcel in)
        {
            return new Issue(in);
        }

        public Issue[] newArray(int size)
        {
            return new Issue[size];
        }
    };

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(this.getId());
        out.writeString(this.getSku());
        out.writeString(this.getTitle());
        out.writeString(this.getTopics());
        out.writeString(this.getPrice());
        out.writeString(this.getCover());
        out.writeString(this.getToc());
        out.writeString(this.getIssue());
        // Booleans are written as ints: 1 for true and 0 for false.
        if (this.isBought())
        {
            out.writeInt(1);
        }
        else
        {
            out.writeInt(0);
        }
        if (this.isFavorite())
        {
            out.writeInt(1);
        }
        else
        {
            out.writeInt(0);
        }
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

    public void setSku(String sku)
    {
        this.sku = sku;
    }

    public String getSku()
    {
        return this.sku;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTopics()
    {
        return topics;
    }

    public void setTopics(String topics)
    {
        this.topics = topics;
    }

    public String getPrice()
    {
        return this.price;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public String getCover()
    {
        return this.cover;
    }

    public void setCover (String cover)
    {
        this.cover = cover;
    }

    public String getToc ()
    {
        return this.toc;
    }

    public void setToc (String toc)
    {
        this.toc = toc;
    }

    public String getIssue ()
    {
        return this.issue;
    }

    public void setIssue (String issue)
    {
        this.issue = issue;
    }

    public boolean isBought()
    {
        return this.isBought;
    }

    public void setIsBought (boolean isBought)
    {
        this.isBought = isBought;
    }

    public boolean isFavorite()
    {
        return this.isFavorite;
    }

    public void setIsFavorite (boolean isFavorite)
    {
        this.isFavorite = isFavorite;
    }

    /**
     * Gives one line with every field, including nulls, for logging.
     */
    public String toString()
    {
        String result = "id: " + this.id + " sku: " + this.sku + " title: " + this.title +
                " topics: " + this.topics + " price: " + this.price + " cover: " + this.cover +
                " toc: " + this.toc + " issue: " + this.issue + " isBought: " + this.isBought +
                " isFavorite: " + this.isFavorite;
        return result;
    }
}
