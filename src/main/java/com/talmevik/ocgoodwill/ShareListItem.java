/*
 * Wraps one store object from the service's JSON reply and exposes its fields as strings. Each
 * getter reads its key from the JSONObject on every call and stores the result in the matching
 * field. If the key is missing, the getter prints the JSONException and returns the field's
 * previous value, or null if it was never read. No setters exist, so the JSONObject is the only
 * source of values.
 */
package com.talmevik.ocgoodwill;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareListItem {
	private String Name;
	private String DisplayName;
	private String AddressLatitude;
	private String AddressLongitude;
	private String Latitude;
	private String Longitude;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private String detail;
	private String DistanceFromAddressDisplay;
	private String FormattedAddress;
	
	private JSONObject obj;
	
	/**
	 * Leaves obj null, so getters must not be called on an object built this way: they would throw
	 * NullPointerException, which they do not catch.
	 */
	public ShareListItem() {
		
	}
	
	/**
	 * Keeps a reference to obj instead of copying fields, so later changes to that JSONObject show
	 * up in later getter calls.
	 */
	public ShareListItem(JSONObject obj){
		this.obj = obj;
	}

	/**
	 * Keys are case-sensitive and differ in style, such as Name here and address below, so each
	 * must match the JSON exactly.
	 */
	public String getName(){
		try {
			Name = obj.getString("Name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Name;
	}
	public String getDisplayName() {
		try {
			DisplayName = obj.getString("DisplayName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return DisplayName;
	}

	/**
	 * A numeric JSON value comes back from getString as its text form.
	 */
	public String getLatitude(){
		try {
			Latitude = obj.getString("Latitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Latitude;
	}

	public String getLongitude(){
		try {
			Longitude = obj.getString("Longitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Longitude;
	}

	
	public String getAddressLatitude(){
		try {
			AddressLatitude = obj.getString("AddressLatitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AddressLatitude;
	}
	
	public String getAddressLongitude(){
		try {
			AddressLongitude = obj.getString("AddressLongitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AddressLongitude;
	}

	
	public String getAddress() {
		try {
			address = obj.getString("address");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return address;
	}

	public String getCity() {
		try {
			city = obj.getString("city");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return city;
	}

	public String getState() {
		try {
			state = obj.getString("state");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return state;
	}

	public String getZip() {
		try {
			zip = obj.getString("zip");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return zip;
	}

	public String getPhone() {
		try {
			phone = obj.getString("phone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return phone;
	}

	public String getDetail() {
		try {
			detail = obj.getString("detail");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return detail;
	}
	public String getDistanceFromAddressDisplay(){
		try {
			DistanceFromAddressDisplay = obj.getString("DistanceFromAddressDisplay");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return DistanceFromAddressDisplay;
	}
	public String getFormattedAddress(){
		try {
			FormattedAddress = obj.getString("FormattedAddress");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return FormattedAddress;
	}
	
}
