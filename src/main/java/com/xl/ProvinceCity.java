/*
 * Reads assets/city.xml into a DOM document and collects the name attribute of every province
 * element. It also collects the names of the city elements under the second province, at index 1.
 * Both lists are local arrays, and only the province count is logged. The asset stream is opened
 * and closed within init, and the class keeps no state between calls.
 */
package com.xl;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProvinceCity extends ContextWrapper{
	private final String LOG_TAG = "ProvinceCity";
	public ProvinceCity(Context base) {
		super(base);
		
	}
	/**
	 * Configuration, parse and IO exceptions are printed, and the method then returns normally.
	 * The finally block closes the stream on every path.
	 */
	public void init() {
		InputStream input = null;
		try {
			input = this.getResources().getAssets().open(
					"city.xml");
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(input);
			// getElementsByTagName matches descendants at any depth, in document order, so nested
			// province elements are counted too.
			NodeList provenceList = doc.getDocumentElement()
					.getElementsByTagName("province");
			int provencecnt = provenceList.getLength();
			CharSequence[] proitems = new CharSequence[provencecnt];
			for (int i = 0; i < provencecnt; i++) {
				Element e = (Element) provenceList.item(i);
				// getAttribute returns "" for an element without a name attribute, so such entries
				// become empty strings rather than null.
				proitems[i] = e.getAttribute("name");
				
			}
			Log.i(LOG_TAG, "len=" + provencecnt);
			// With fewer than two province elements, item(1) returns null and the next line throws
			// a NullPointerException. None of the catch clauses handle it, though finally still
			// closes the stream.
			Element province = (Element) provenceList.item(1);
			NodeList citylist = province.getElementsByTagName("city");
			int citycnt = citylist.getLength();
			CharSequence[] cityitems = new CharSequence[citycnt];
			for (int i = 0; i < citycnt; i++) {
				
				Element e = (Element) citylist.item(i);
				cityitems[i] = e.getAttribute("name");
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The null check covers the case where opening the asset itself failed.
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
