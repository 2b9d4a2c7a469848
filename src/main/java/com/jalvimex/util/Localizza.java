/*
 * Looks up a UI string by key in a downloaded Android-style strings XML held in the default
 * preferences. It picks the Italian, French or English copy by device language and falls back to
 * the app's resource string. getString chooses the text, parseXml scans it for a matching string
 * element, and getCurrentLanguage supplies the language code. Every parse failure or missed key
 * ends in ctx.getResources().getString(res).
 */
package com.jalvimex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.jalvimex.act.base.ActBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Localizza extends ActBase {

    /**
     * Example: a device language of "fr" with empty French text but non-empty English text skips
     * the first two branches and parses the English text.
     */
    public static String getString(String key, int res, Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String text = sp.getString(AppConstants.testo_italiano, "");
        String text_eng = sp.getString(AppConstants.testo_inglese, "");
        String text_fr = sp.getString(AppConstants.testo_francese, "");
        String def_lang = getCurrentLanguage();

        if (!text.equals("") && def_lang.equals("it")) {
            return parseXml(text, key, res, ctx);
        } else if (!text_fr.equals("") && def_lang.equals("fr")) {
            return parseXml(text_fr, key, res, ctx);
        } else if (!text_eng.equals("") && (!def_lang.equals("it") || !def_lang.equals("fr"))) {
            return parseXml(text_eng, key, res, ctx);
        } else {
            return ctx.getResources().getString(res);
        }
    }

    public static String parseXml(String text, String key, int res, Context ctx) {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Charset charset = Charset.forName("UTF-8");

            byte[] byteNeeded = text.getBytes(charset);
            InputStream is = new ByteArrayInputStream(byteNeeded);
            Document doc = db.parse(is);
            Element root = doc.getDocumentElement();
            // getElementsByTagName searches the whole subtree, so nested string elements count
            // too. The first one whose name attribute equals key wins, and later duplicates are
            // ignored.
            NodeList strings = root.getElementsByTagName("string");

            if (strings != null && strings.getLength() > 0) {
                for (int i=0; i<strings.getLength(); i++) {
                    Element localizedString = (Element)strings.item(i);
                    if (localizedString.getAttribute("name").equals(key)) {
                        // Turns the escaped apostrophe \' used in Android string resources back
                        // into a plain '.
                        String parsed = localizedString.getTextContent().replace("\\'","'");
                        return parsed;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return ctx.getResources().getString(res);
        } catch (SAXException e) {
            e.printStackTrace();
            return ctx.getResources().getString(res);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return ctx.getResources().getString(res);
        }
        // Reached when no element matches, including when the list is empty, so an unknown key
        // yields the resource string.
        return ctx.getResources().getString(res);
    }

    public static String getCurrentLanguage() {
        // From API 24 (N), the first entry of the user's locale list is used; older versions use
        // the default Locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0).getLanguage();
        } else {
            return Locale.getDefault().getLanguage();
        }
    }
}
