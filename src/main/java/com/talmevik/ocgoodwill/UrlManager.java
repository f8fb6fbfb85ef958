/*
 * Maps a navigation menu item id to the link string resource for that section, read through the
 * given context. getNavigationUrl compares itemId with each listed R.id in turn and returns null
 * for any other id, so callers must handle null.
 */
package com.talmevik.ocgoodwill;

import android.content.Context;

public class UrlManager {

	public String getNavigationUrl(Context appContext, int itemId) {
		System.out.println("Inside UrlManager.getNavigationUrl - " + itemId);
		
		String navigationUrl = null;
		
		if (R.id.home_nav == itemId) {
			 navigationUrl = appContext.getString(R.string.main_nav_home_link);
		} else if (R.id.locations_nav == itemId) {
			navigationUrl = appContext.getString(R.string.main_nav_locations_link);
		} else if (R.id.shop_nav == itemId) {
			navigationUrl = appContext.getString(R.string.main_nav_shop_link);
		} else if (R.id.business_services_nav == itemId) {
			navigationUrl = appContext.getString(R.string.main_nav_business_services_link);
		} else if (R.id.goodjobs_nav == itemId) {
			navigationUrl = appContext.getString(R.string.main_nav_goodjobs_link);
		} else if (R.id.education_nav == itemId) {
			navigationUrl = appContext.getString(R.string.main_nav_education_link);
		} else if (R.id.careers_nav == itemId) {
			navigationUrl = appContext.getString(R.string.main_nav_career_link);
		} else if (R.id.events_nav == itemId) {
			navigationUrl = appContext.getString(R.string.main_nav_events_link);
		} else if (R.id.deals_nav == itemId) {
			navigationUrl = appContext.getString(R.string.main_nav_deals_link);
		} 
		
		// Null here means itemId matched none of the nine listed menu ids.
		return navigationUrl;
	}

}
