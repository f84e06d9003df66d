/*
 * Serializable row describing a group, with a checked flag for selection lists.
 */
package com.elbelix.library.bean;

import java.io.Serializable;

public class GroupBean implements Serializable {

		public String id = "";
		public String user_id="";
		public String room_name="";
		public int count=0;
		public String description = "";
	    public boolean checked = false;

	
}
