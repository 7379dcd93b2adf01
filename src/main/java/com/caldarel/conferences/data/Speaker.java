package com.caldarel.conferences.data;

/**
 * A keynote speaker of an event: a name and the link of a picture of the face.
 */
public class Speaker {
    private final String name;
    private final String face;

    public Speaker(String name, String faceUrl)
    {
        this.name = name;
        this.face = faceUrl;
    }

    public String getName()
    {
        return name;
    }

    public String getFace()
    {
        return face;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
