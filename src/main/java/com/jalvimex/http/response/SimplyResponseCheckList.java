/*
 * Response type that adds a list of CheckList entries to the command and error fields inherited
 * from SimplyBaseResponse.
 */
package com.jalvimex.http.response;

import com.jalvimex.model.CheckList;

import java.util.List;

public class SimplyResponseCheckList extends SimplyBaseResponse {

	public List<CheckList> CHECKLISTS;


	public List<CheckList> getCHECKLISTS() {
		return CHECKLISTS;
	}

	public void setCHECKLISTS(List<CheckList> CHECKLISTS) {
		this.CHECKLISTS = CHECKLISTS;
	}
	
	
}
