package com.caldarel.conferences.data;

import java.io.Serializable;

/**
 * A sponsor of an event, as listed (Gson) in the event's "sponsors" attribute:
 * {id, name, link, image}.
 */
public class Sponsor implements Serializable {
    private String id;
    private String name;
    private String link;
    private String image;

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The sponsor's site, with or without its scheme.
     */
    public String getLink()
    {
        return link;
    }

    /**
     * The link of the sponsor's logo.
     */
    public String getImage()
    {
        return image;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
