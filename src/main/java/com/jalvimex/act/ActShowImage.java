/*
 * onCreate turns the intent's id into a photo GUID, draws it through displayImage and, unless the
 * screen is read-only, wires the delete button to deletePhoto after a confirmation. displayImage
 * tries the local copy first, then the server JPG URL, then the PNG one. deletePhoto removes the
 * file, takes the GUID out of either the cover field JSON or the item's S_FOTO, stores the change
 * and closes the screen. guid and id are shared by these steps: id keeps the raw extra so deletion
 * knows whether a slot number or a GUID was passed.
 */
package com.jalvimex.act;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.model.Cover;
import com.jalvimex.model.Fotos;
import com.jalvimex.model.Item;
import com.jalvimex.util.AppUtil;
import com.jalvimex.util.file.UtilStoredFiles;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a photo or signature. guid-image carries the Item (or, with FROM_COVER, the Cover) as JSON;
 * guid-image-id is either the photo slot (int 1/2 of Fotos) or the GUID itself. Without ONLY-SHOW
 * the photo can be deleted: the file goes and the survey in CURRENT-SURVEY loses the GUID, which the
 * caller re-reads in onResume.
 */
public class ActShowImage extends ActBase {

    /**
     * The resolved photo GUID; onCreate closes the screen when it is empty, so displayImage and
     * deletePhoto always have one.
     */
    private String guid;
    /**
     * The raw extra: an Integer slot number or any other object whose text is the GUID.
     */
    private Object id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_show_image);

        final String json = getIntent().getStringExtra("guid-image");
        final boolean fromCover = getIntent().getBooleanExtra("FROM_COVER", false);
        boolean onlyShow = getIntent().getBooleanExtra("ONLY-SHOW", false);

        // The action plan passes its id under a different key, read only when the first one is
        // missing.
        id = extras != null ? extras.get("guid-image-id") : null;
        if (id == null && extras != null)
            id = extras.get("guid-image-id-action-plan");

        // A slot number is looked up in the item's S_FOTO through Fotos: 1 gives foto1, any other
        // number foto2.
        if (id instanceof Integer) {
            Fotos fotos = Fotos.fromS_FOTO(gson.fromJson(json, Item.class).getS_FOTO());
            if (fotos != null)
                guid = (Integer) id == 1 ? fotos.getFoto1() : fotos.getFoto2();
        } else if (id != null) {
            guid = id.toString();
        }
        // No resolvable GUID, for example an empty slot, closes the screen without showing
        // anything.
        if (AppUtil.isEmpty(guid)) {
            finish();
            return;
        }

        displayImage((ImageView) findViewById(R.id.iv_foto));

        View b_elimina = findViewById(R.id.b_elimina);
        // The delete button is hidden for read-only callers and for completed surveys.
        if (onlyShow || surveyIsCompleted) {
            b_elimina.setVisibility(View.GONE);
        } else {
            b_elimina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.showNormalDialog(ActShowImage.this, getString(R.string.dialog_label_delete1), getString(R.string.dialog_error_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deletePhoto(json, fromCover);
                        }
                    }, null);
                }
            });
        }
    }

    // copia locale se c'è, altrimenti dal server (le firme sono PNG)
    private void displayImage(ImageView img) {
        Bitmap photo = UtilStoredFiles.getPhotoFromGUID(this, guid);
        if (photo != null) {
            img.setImageBitmap(photo);
            return;
        }
        // The photo URL takes the first character, the second and the rest of the GUID, e.g.
        // "ab12cd" as "a", "b", "12cd".
        final String s1 = "" + guid.charAt(0);
        final String s2 = "" + guid.charAt(1);
        final String s3 = guid.substring(2);
        ImageLoader.getInstance().displayImage(String.format(AppUtil.getPhotoUrl(this), s1, s2, s3), img, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // If the JPG URL fails, the same path is tried as PNG, the format signatures are
                // stored in.
                ImageLoader.getInstance().displayImage(String.format(AppUtil.getPhotoUrlPNG(ActShowImage.this), s1, s2, s3), (ImageView) view);
            }
        });
    }

    private void deletePhoto(String json, boolean fromCover) {
        UtilStoredFiles.deletePhoto(this, guid);

        if (fromCover) {
            // come ActStartSurvey.AggiornoJson: il campo copertina torna vuoto
            try {
                // The cover entry with the passed COVERFIELD_GUID gets an empty S_VALUE, only the
                // first match; the survey goes straight into CURRENT-SURVEY, which the caller
                // re-reads.
                String coverGuid = gson.fromJson(json, Cover.class).getCOVERFIELD_GUID();
                JSONArray jsonArray = new JSONArray(survey.getCOVERFIELDS());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_cover = jsonArray.getJSONObject(i);
                    if (coverGuid.equals(json_cover.getString("COVERFIELD_GUID"))) {
                        json_cover.put("S_VALUE", "");
                        break;
                    }
                }
                survey.setCOVERFIELDS(jsonArray.toString());
                sp.edit().putString("CURRENT-SURVEY", gson.toJson(survey)).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The item is taken from the current survey by its GUID; if it is no longer there only
            // the file is deleted.
            Item item = survey.getItem(null, null, gson.fromJson(json, Item.class).getS_ITEM_GUID());
            if (item != null) {
                // A slot id clears just that slot and rewrites S_FOTO through Fotos.
                if (id instanceof Integer) {
                    Fotos fotos = Fotos.fromS_FOTO(item.getS_FOTO());
                    if (fotos != null) {
                        if ((Integer) id == 1) fotos.setFoto1(null);
                        else fotos.setFoto2(null);
                        item.setS_FOTO(fotos.toS_FOTO());
                    }
                } else {
                    // A GUID id rebuilds the semicolon list without it: deleting g2 from
                    // "g1;g2;g3" leaves "g1;g3"; empty segments are dropped too.
                    String rest = "";
                    for (String g : item.getS_FOTO().split(";")) {
                        if (!AppUtil.isEmpty(g) && !g.equals(guid))
                            rest = rest.length() > 0 ? rest + ";" + g : g;
                    }
                    item.setS_FOTO(rest);
                }
                saveItem(item);
            }
        }
        finish();
    }
}
