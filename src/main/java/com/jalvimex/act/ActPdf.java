/*
 * Shows a PDF from a local path passed in the "loadurl" extra, starting on the first page with
 * swiping on, and fits it to the width once the first render completes.
 */
package com.jalvimex.act;

import android.net.Uri;
import android.os.Bundle;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.File;

public class ActPdf extends ActBase {

	PDFView pdfView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_act_pdf);
		BindaMenu(this);
		showTitle(getString(R.string.Allegati));
		String loadurl = getIntent().getStringExtra("loadurl");
		pdfView = (PDFView)findViewById(R.id.pdfView);

		// The parsed string is used unchanged as a file path; if nothing exists there the viewer
		// stays empty.
		Uri uri = Uri.parse(loadurl);
		File file = new File(uri.toString());
		if (file.exists())
		{
			pdfView.fromFile(file)
					.defaultPage(0)
					.enableSwipe(true)
					.onRender(new OnRenderListener() {
						@Override
						public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
							pdfView.fitToWidth();
						}
					})
					.load();
		}

	}


}
