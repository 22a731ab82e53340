/*
 * Circuit entity stored as an ORMLite table and Serializable, so it can travel in fragment
 * arguments. Fields marked @DatabaseField are columns. photo has no annotation, so it is not
 * persisted and only has a getter. The reward, available, owned and sent flags start false. owned
 * can be set but has no getter.
 */
package com.brirolio.cardiosurprise.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Circuit implements Serializable {
	
	/**
	 * Fixed serial id; changing it makes previously serialized circuits unreadable.
	 */
	private static final long serialVersionUID = -716501863739630600L;
	
	/**
	 * The database assigns the id on insert.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String name;
	/**
	 * Not a column, so it is lost on a database round trip.
	 */
	private String [] photo;
	@DatabaseField
	private String imageUri;
	@DatabaseField
	private String quickInstructions;
	@DatabaseField
	private String expandedInstructions;
	@DatabaseField
	private String accessory;
	@DatabaseField
	private String targetArea;
	@DatabaseField
	private boolean reward = false;
	@DatabaseField
	private boolean available = false;
	@DatabaseField
	private boolean owned = false; 
	@DatabaseField
	private boolean sent = false;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String[] getPhoto() {
		return photo;
	}
	public void setImageUri(String imageUrl) {
		this.imageUri = imageUrl;
	}
	public String getQuickInstructions() {
		return quickInstructions;
	}
	public void setQuickInstructions(String quickInstructions) {
		this.quickInstructions = quickInstructions;
	}
	public String getExpandedInstructions() {
		return expandedInstructions;
	}
	public void setExpandedInstructions(String expandedInstructions) {
		this.expandedInstructions = expandedInstructions;
	}
	public String getAccessory() {
		return accessory;
	}
	public void setAccessory(String accessory) {
		this.accessory = accessory;
	}
	public String getTargetArea() {
		return targetArea;
	}
	public void setTargetArea(String targetArea) {
		this.targetArea = targetArea;
	}
	public boolean isReward() {
		return reward;
	}
	public void setReward(boolean reward) {
		this.reward = reward;
	}
	public String getImageUri() {
		return imageUri;
	}
	public boolean isAvailable() {
		return available;
	}
	public void setAvailable(boolean available) {
		this.available = available;
	}
	public boolean isSent() {
		return sent;
	}
	public void setSent(boolean sent) {
		this.sent = sent;
	}
	public void setOwned(boolean owned) {
		this.owned = owned;
	}
}
