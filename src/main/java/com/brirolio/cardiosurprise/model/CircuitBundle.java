package com.brirolio.cardiosurprise.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A bundle of circuits sold in the shop, parsed from the server's CircuitBundles list. price is
 * not sent by the server; the shop fills it from the billing service.
 */
public class CircuitBundle implements Serializable {

    private static final long serialVersionUID = -2792582686624217100L;

    private int id;
    private String name;
    private String purchaseId;
    private String imageUrl;
    private String price;
    private ArrayList<Circuit> circuitList = new ArrayList<Circuit>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public ArrayList<Circuit> getCircuitList() {
        return circuitList;
    }
}
