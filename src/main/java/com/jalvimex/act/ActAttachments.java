/*
 * Shows the attachment list fragment with item activation turned on. An item click puts a detail
 * fragment tagged "Attachments" into the realContent container. Back press hides that fragment
 * while it is visible and otherwise falls back to the default back handling.
 */
package com.jalvimex.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBaseList;
import com.jalvimex.fragments.AttachDetailFragment;
import com.jalvimex.fragments.AttachListFragment;

public class ActAttachments extends ActBaseList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_act_attachments);
		BindaMenu(this);
		showTitle(getString(R.string.Allegati));
		((AttachListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list)).setActivateOnItemClick(true);

	}

	public void performOnItemClick() {

		AttachDetailFragment detailFragment = AttachDetailFragment.newInstance(0);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.realContent, detailFragment, "Attachments");
		transaction.commit();
	}

	public void onBackPressed() {

		// The tag is the one set in performOnItemClick. Hiding leaves the fragment in the manager,
		// and the next item click replaces it with a new one.
		Fragment frag = getSupportFragmentManager().findFragmentByTag("Attachments");

		if (frag != null && frag.isVisible()) {
			getSupportFragmentManager().beginTransaction().hide(frag).commit();
		}

		else {

			super.onBackPressed();

		}
	}

}
