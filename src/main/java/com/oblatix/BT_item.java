package com.oblatix;

import org.json.JSONObject;

/**
 * One piece of screen data: an id, a nickname, a type (the screen it opens) and its JSON.
 */
public class BT_item {

	private String itemId = "";
	private String itemNickname = "";
	private String itemType = "";
	/**
	 * Null until set. getJsonPropertyValue treats a null object as missing and returns the
	 * default.
	 */
	private JSONObject jsonObject = null;
	/**
	 * No setter exists, so every item reports index 0.
	 */
	private int itemIndex = 0;

	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }

	public void setItemNickname(String itemNickname) { this.itemNickname = itemNickname; }

	public String getItemType() { return itemType; }
	public void setItemType(String itemType) { this.itemType = itemType; }

	public JSONObject getJsonObject() { return jsonObject; }
	public void setJsonObject(JSONObject jsonObject) { this.jsonObject = jsonObject; }

	public int getItemIndex() { return itemIndex; }
}
