package com.belrazo.binder.board;

import java.util.ArrayList;
import java.util.List;

/**
 * The signature last saved in this run of the app: its strokes' points, color and width, and the
 * image file written from it, so the signature screen can show it again.
 */
public class SignatureStore {

    private static SignatureStore instance;

    private List points = new ArrayList();
    private int color;
    private int width;
    private String filePath;

    private SignatureStore() {
    }

    /**
     * Starts with an empty signature.
     */
    public static synchronized void init() {
        instance = new SignatureStore();
    }

    public static synchronized SignatureStore getInstance() {
        if (instance == null) {
            instance = new SignatureStore();
        }
        return instance;
    }

    /**
     * The points of the saved strokes; empty when nothing was saved.
     */
    public synchronized List getPoints() {
        return points;
    }

    public synchronized int getColor() {
        return color;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized void save(List points, int color, int width) {
        this.points = points != null ? new ArrayList(points) : new ArrayList();
        this.color = color;
        this.width = width;
    }

    public synchronized void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
