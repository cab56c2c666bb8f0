/*
 * Fetches XML feeds over HTTP, parses them with a DOM builder and turns their entries into
 * MatrixCursor rows, or fetches a single image address from an XML lookup. The three cursor
 * builders cover playlist contents, keyword video search and playlist search. They share one
 * pattern: build a URL from a base string field plus query parameters, parse the response, walk
 * each entry's direct children by node name, and fill an Object array whose slots match the column
 * order. The two image lookups first ask ImageManager for a cached file, and only when none exists
 * and isNetworkOnline reports a connection do they query the remote service and save the result.
 */
package it.nordavik.videoplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Youtube {
	/**
	 * Read only by isNetworkOnline; if it is null, getSystemService throws, the exception is
	 * caught, and the method reports offline.
	 */
	Context con=null;
	/**
	 * A playlist id and then a query string are appended directly to this base.
	 */
	String urlVideoPlaylist = "http://gdata.youtube.com/feeds/api/playlists/";
	/**
	 * Ends with start-index=, so callers append the start number first and then the remaining
	 * parameters.
	 */
	String url = "http://gdata.youtube.com/feeds/api/videos?orderby=relevance&start-index=";
	String urlPlaylist = "http://gdata.youtube.com/feeds/api/playlists/snippets?start-index=";
	
	
	/**
	 * Base for album lookups; getUriFromAlbumName appends the encoded artist and album parameters.
	 */
	String uriAlbum = "http://ws.audioscrobbler.com/2.0/?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY"; //&artist=Cher&album=Believe";
	String uriArtist = "http://ws.audioscrobbler.com/2.0/?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&artist="; //artist=Cher

	public Youtube(Context cm){
		con=cm;
	}

	/**
	 * Checks the mobile network first and falls back to Wi-Fi, returning true only when one
	 * reports CONNECTED; any exception is printed and yields false.
	 */
	public boolean isNetworkOnline() {
		boolean status=false;
		try{
			ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
				status= true;
			}else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
					status= true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return status;   
	}

	/**
	 * Lists the videos of the playlist whose id is passed as search, fifty per request from the
	 * given start index. Only spaces are escaped (after trimming), so other characters go into the
	 * path as they are. Returns null when the URL, connection or XML parse fails.
	 */
	public Cursor createCursorPlaylist(String search, int start){
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			URL url=new URL(urlVideoPlaylist+search.trim().replaceAll(" ", "%20")+"?v=2&max-results=50&format=1,6"+
					"&start-index="+start);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// Only the connect timeout is set, to 3000 ms; no read timeout is set here.
			connection.setConnectTimeout(3000);
			Document doc = documentBuilder.parse(connection.getInputStream());
			// The parser has already read the whole stream, so the connection can be closed before
			// the DOM is walked.
			connection.disconnect();
			Element el = doc.getDocumentElement();
			// Slot order in dati follows this array: 0 id, 1 stream URL, 2 title, 3 duration, 4
			// thumbnail, 5 author, 6 published date.
			String[] columns = new String[] { "_id", "_data", "_display_name", "duration","Thumb","artist","date_added" };
			MatrixCursor mc=new MatrixCursor(columns);
			NodeList list = el.getElementsByTagName("entry");
			for (int i=0; i<list.getLength(); i++) {
				Node entry = list.item(i);

				Object[] dati=new Object[7];
				// Default id is the entry's position, replaced by the yt:videoid text when
				// present, so this column can hold an Integer for some rows and a String for
				// others.
				dati[0]=new Integer(i);

				// Each direct child is matched by name; if a name repeats, the later match
				// overwrites the earlier value.
				if (entry!=null){
					NodeList titles=entry.getChildNodes();
					for (int j=0; j<titles.getLength(); j++) {
						Node title=titles.item(j);
						if(title.getNodeName().equalsIgnoreCase("published")){
							String app=title.getTextContent();
							//2010-06-05T07:23:44.000Z
							int dot=app.indexOf(".");
							// Example: "2010-06-05T07:23:44.000Z" is cut to "2010-06-05T07:23:44"
							// and then becomes "2010-06-05 07:23:44"; with no dot, the trailing Z
							// stays.
							if(dot>0)
								app=app.substring(0,dot);
							app=app.replaceAll("T", " ");
							dati[6]=app;
						}
						if(title.getNodeName().equalsIgnoreCase("title")){
							dati[2]=title.getTextContent();
						}
						if(title.getNodeName().equalsIgnoreCase("media:group")){
							NodeList medias=title.getChildNodes();
							for(int k=0;k<medias.getLength();k++){
								Node media=medias.item(k);
								if(media.getNodeName().equalsIgnoreCase("media:content")){

									NamedNodeMap nodeMap= media.getAttributes();
									// Keys are qualified attribute names, so the prefixed name
									// "yt:format" must be looked up with its prefix.
									HashMap<String,String> maps=new HashMap<String, String>();
									for(int m=0;m<nodeMap.getLength();m++){
										Attr att=(Attr) nodeMap.item(m);

										maps.put(att.getName(), att.getValue());


									}

									if(maps.containsKey("yt:format")){
										String f=maps.get("yt:format");
										// Only the format "6" content supplies the stream URL and
										// duration; if an entry has none, both cells stay null.
										if(f.equals("6")){
											if(maps.containsKey("url")){
												dati[1]=Uri.parse(maps.get("url")).toString();
											}
											if(maps.containsKey("duration")){
												try{
													int durata=Integer.parseInt(maps.get("duration"));
													// Seconds are converted to milliseconds, e.g. "215"
													// gives 215000; a non-numeric value gives 0.
													dati[3]=new Integer(durata*1000);
												}catch(NumberFormatException nf){
													dati[3]=new Integer(0);
												}
											}
										}
									}
								}
								if(media.getNodeName().equalsIgnoreCase("media:thumbnail")){

									NamedNodeMap nodeMap= media.getAttributes();
									HashMap<String,String> maps=new HashMap<String, String>();
									for(int m=0;m<nodeMap.getLength();m++){
										Attr att=(Attr) nodeMap.item(m);

										maps.put(att.getName(), att.getValue());


									}

									if(maps.containsKey("yt:name")){
										String f=maps.get("yt:name");
										// Only the thumbnail named "default" is used; other sizes
										// are skipped.
										if(f.equals("default"))
											if(maps.containsKey("url")){
												dati[4]=Uri.parse(maps.get("url")).toString();
											}
									}
								}
								if(media.getNodeName().equalsIgnoreCase("yt:videoid")){
									dati[0]=media.getTextContent();
								}
							}
						}
						if(title.getNodeName().equalsIgnoreCase("author")){
							NodeList medias=title.getChildNodes();
							for(int k=0;k<medias.getLength();k++){
								Node media=medias.item(k);
								if(media.getNodeName().equalsIgnoreCase("name"))
									dati[5]=media.getTextContent();
							}
						}
					}
					// The row is added even when fields were never found, leaving those cells
					// null.
					mc.addRow(dati);
				}
			}
			return mc;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException  e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// Reached only after one of the caught exceptions, so callers must handle a null cursor.
		return null;
	}




	/**
	 * Keyword video search, fifty results per request from the given start. URLEncoder
	 * form-encodes spaces as "+", which are then replaced: "red hat" becomes "red%20hat"; a
	 * literal "+" was already encoded as %2B and is unaffected.
	 */
	public Cursor createCursor(String search, int start){
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			URL url=new URL(this.url + start + "&max-results=50&v=2&format=1,6&q="+URLEncoder.encode(search, "UTF-8").replace("+", "%20"));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(3000);
			Document doc = documentBuilder.parse(connection.getInputStream());
			connection.disconnect();
			Element el = doc.getDocumentElement();
			String[] columns = new String[] { "_id", "_data", "_display_name", "duration","Thumb","artist","date_added" };
			MatrixCursor mc=new MatrixCursor(columns);

			// A document without a root element yields an empty cursor rather than an exception.
			if(el == null) {
				return mc;
			}

			NodeList list = el.getElementsByTagName("entry");
			for (int i=0; i<list.getLength(); i++) {
				Node entry = list.item(i);

				// Unlike createCursorPlaylist, no index default is set here, so an entry without
				// yt:videoid gets a null id.
				Object[] dati=new Object[7];

				if (entry!=null){

					NodeList titles=entry.getChildNodes();
					for (int j=0; j<titles.getLength(); j++) {
						Node title=titles.item(j);
						if(title.getNodeName().equalsIgnoreCase("title")){
							dati[2]=title.getTextContent();
						}
						if(title.getNodeName().equalsIgnoreCase("published")){
							String app=title.getTextContent();
							//2010-06-05T07:23:44.000Z
							int dot=app.indexOf(".");
							if(dot>0)
								app=app.substring(0,dot);
							app=app.replaceAll("T", " ");
							dati[6]=app;
						}


						if(title.getNodeName().equalsIgnoreCase("media:group")){
							NodeList medias=title.getChildNodes();
							for(int k=0;k<medias.getLength();k++){
								Node media=medias.item(k);
								if(media.getNodeName().equalsIgnoreCase("media:content")){

									NamedNodeMap nodeMap= media.getAttributes();
									HashMap<String,String> maps=new HashMap<String, String>();
									for(int m=0;m<nodeMap.getLength();m++){
										Attr att=(Attr) nodeMap.item(m);

										maps.put(att.getName(), att.getValue());


									}

									if(maps.containsKey("yt:format")){
										String f=maps.get("yt:format");
										if(f.equals("6")){
											if(maps.containsKey("url")){
												
												dati[1]=Uri.parse(maps.get("url")).toString();
												
											}
											if(maps.containsKey("duration")){
												try{
													int durata=Integer.parseInt(maps.get("duration"));
													dati[3]=new Integer(durata*1000);
												}catch(NumberFormatException nf){
													dati[3]=new Integer(0);
												}
											}
										}
									}
								}
								if(media.getNodeName().equalsIgnoreCase("media:thumbnail")){

									NamedNodeMap nodeMap= media.getAttributes();
									HashMap<String,String> maps=new HashMap<String, String>();
									for(int m=0;m<nodeMap.getLength();m++){
										Attr att=(Attr) nodeMap.item(m);

										maps.put(att.getName(), att.getValue());


									}

									if(maps.containsKey("yt:name")){
										String f=maps.get("yt:name");
										if(f.equals("default"))
											if(maps.containsKey("url")){
												
												dati[4]=Uri.parse(maps.get("url")).toString();
												
											}
									}
								}
								if(media.getNodeName().equalsIgnoreCase("yt:videoid")){
									dati[0]=media.getTextContent();
								}
							}
						}
						if(title.getNodeName().equalsIgnoreCase("author")){
							NodeList medias=title.getChildNodes();
							for(int k=0;k<medias.getLength();k++){
								Node media=medias.item(k);
								if(media.getNodeName().equalsIgnoreCase("name"))
									dati[5]=media.getTextContent();
							}
						}
					}
					mc.addRow(dati);
				}

			}
			return mc;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException  e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Playlist search returning one row per playlist. It uses the same encoding as createCursor
	 * but requests no format filter.
	 */
	public Cursor searchPlaylist(String search, int start){
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			URL url=new URL(urlPlaylist + start + "&max-results=50&v=2&q="+URLEncoder.encode(search, "UTF-8").replace("+", "%20"));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(3000);
			Document doc = documentBuilder.parse(connection.getInputStream());
			connection.disconnect();
			Element el = doc.getDocumentElement();
			// Column order differs from the video cursors: slot 1 is the author and slot 3 is the
			// video count.
			String[] columns = new String[] { "_id", "artist", "_display_name", "_count","Thumb"};
			MatrixCursor mc=new MatrixCursor(columns);
			NodeList list = el.getElementsByTagName("entry");
			for (int i=0; i<list.getLength(); i++) {
				Node entry = list.item(i);

				Object[] dati=new Object[5];

				if (entry!=null){
					NodeList titles=entry.getChildNodes();
					for (int j=0; j<titles.getLength(); j++) {
						Node title=titles.item(j);
						if(title.getNodeName().equalsIgnoreCase("title")){
							dati[2]=title.getTextContent();
						}
						if(title.getNodeName().equalsIgnoreCase("yt:playlistId")){
							dati[0]=title.getTextContent();
						}
						if(title.getNodeName().equalsIgnoreCase("yt:countHint")){
							try{
								// A missing or non-numeric count hint, such as an empty string,
								// falls back to 0.
								dati[3]=new Integer(title.getTextContent());
							}catch(NumberFormatException nf){
								dati[3]=new Integer(0);
							}
						}
						if(title.getNodeName().equalsIgnoreCase("author")){
							NodeList medias=title.getChildNodes();
							for(int k=0;k<medias.getLength();k++){
								Node media=medias.item(k);
								if(media.getNodeName().equalsIgnoreCase("name"))
									dati[1]=media.getTextContent();
							}

						}
						// Only the "default" thumbnail inside media:group fills the Thumb column;
						// content elements are ignored for playlists.
						if(title.getNodeName().equalsIgnoreCase("media:group")){
							NodeList medias=title.getChildNodes();
							for(int k=0;k<medias.getLength();k++){
								Node media=medias.item(k);
								if(media.getNodeName().equalsIgnoreCase("media:thumbnail")){

									NamedNodeMap nodeMap= media.getAttributes();
									HashMap<String,String> maps=new HashMap<String, String>();
									for(int m=0;m<nodeMap.getLength();m++){
										Attr att=(Attr) nodeMap.item(m);

										maps.put(att.getName(), att.getValue());


									}

									if(maps.containsKey("yt:name")){
										String f=maps.get("yt:name");
										if(f.equals("default"))
											if(maps.containsKey("url")){
												dati[4]=Uri.parse(maps.get("url")).toString();
											}
									}
								}
							}
						}
					}
					mc.addRow(dati);
				}
			}
			return mc;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException  e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Returns a cover image for an album. A null name becomes empty, and "<unknown>" for either
	 * name returns null at once. The cache key is artist and album joined with no separator, e.g.
	 * "Cher" and "Believe" give "CherBelieve".
	 */
	public Bitmap getUriFromAlbumName(String artista,String album){
		Bitmap image=null;
		if(artista==null) artista="";
		if(album==null) album="";
		if("<unknown>".equals(artista) || "<unknown>".equals(album)) return null;
		ImageManager im=new ImageManager(null,artista+album);
		if(im.fileExists())
			image=im.getImage();
		else{
			// On a cache miss with no connection, the method returns null without building a
			// request.
			if(!isNetworkOnline()) return null;
			try{
				DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				URL url=new URL(uriAlbum+"&artist="+URLEncoder.encode(artista, "UTF-8").replace("+", "%20")+"&album="+URLEncoder.encode(album, "UTF-8").replace("+", "%20"));
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(3000);
				Document doc = documentBuilder.parse(connection.getInputStream());
				connection.disconnect();
				Element el = doc.getDocumentElement();
				// Only the first album element is examined; its direct image children are scanned
				// in document order.
				NodeList list = el.getElementsByTagName("album");
				if(list!=null){
					if(list.getLength()>0){
						Node entry = list.item(0);
						if(entry!=null){
							NodeList titles=entry.getChildNodes();
							for (int j=0; j<titles.getLength(); j++) {
								Node title=titles.item(j);
								if(title.getNodeName().equalsIgnoreCase("image")){
									NamedNodeMap nodeMap= title.getAttributes();
									HashMap<String,String> maps=new HashMap<String, String>();
									for(int m=0;m<nodeMap.getLength();m++){
										Attr att=(Attr) nodeMap.item(m);

										maps.put(att.getName(), att.getValue());


									}

									if(maps.containsKey("size")){
										String f=maps.get("size");
										// The first image with size "large" ends the method: its
										// text is stored on im, saved, and read back as the
										// result.
										if(f.equals("large")){
											try{
												// only checks that the image address is a valid URL
												new URL(title.getTextContent());
												im.setImgUrl(title.getTextContent());
												im.saveImage();
												return im.getImage();
											}catch(MalformedURLException nf){
												// A malformed image address returns null and stops
												// the scan, even if later images exist.
												return null;
											}
										}
									}
								}
							}
							

						}	
					}
				}
			} catch (ParserConfigurationException e) {
			} catch (MalformedURLException e) {
			} catch (IOException  e) {
			} catch (SAXException e) {
			}
			catch(RuntimeException e){
				// Checked parse and I/O failures are ignored silently and only runtime exceptions
				// are printed; either way control falls through to return image, which is still
				// null on this path.
				e.printStackTrace();
			}
		}	
		return image;
	}
	
	/**
	 * Same flow as getUriFromAlbumName, keyed by the artist name alone and choosing the "medium"
	 * image instead of "large".
	 */
	public Bitmap getUriFromArtistName(String artista){
		Bitmap image=null;
		if("<unknown>".equals(artista)) return null;
		ImageManager im=new ImageManager(null,artista);
		if(im.fileExists())
			image=im.getImage();
		else{
			if(!isNetworkOnline()) return null;
			try{
				DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				URL url=new URL(uriArtist+URLEncoder.encode(artista, "UTF-8").replace("+", "%20"));
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(3000);
				Document doc = documentBuilder.parse(connection.getInputStream());
				connection.disconnect();
				Element el = doc.getDocumentElement();
				// Only the first artist element's direct image children are considered.
				NodeList list = el.getElementsByTagName("artist");
				if(list!=null){
					if(list.getLength()>0){
						Node entry = list.item(0);
						if(entry!=null){
							NodeList titles=entry.getChildNodes();
							for (int j=0; j<titles.getLength(); j++) {
								Node title=titles.item(j);
								if(title.getNodeName().equalsIgnoreCase("image")){
									NamedNodeMap nodeMap= title.getAttributes();
									HashMap<String,String> maps=new HashMap<String, String>();
									for(int m=0;m<nodeMap.getLength();m++){
										Attr att=(Attr) nodeMap.item(m);

										maps.put(att.getName(), att.getValue());


									}

									if(maps.containsKey("size")){
										String f=maps.get("size");
										if(f.equals("medium")){
											try{
												// only checks that the image address is a valid URL
												new URL(title.getTextContent());
												im.setImgUrl(title.getTextContent());
												im.saveImage();
												// Returning here skips the trailing return, so a
												// successful fetch never falls through to the null
												// image.
												return im.getImage();
											}catch(MalformedURLException nf){
												return null;
											}
										}
									}
								}
							}
							

						}	
					}
				}
			} catch (ParserConfigurationException e) {
			} catch (MalformedURLException e) {
			} catch (IOException  e) {
			} catch (SAXException e) {
			}
			catch(RuntimeException e){
				// Checked failures above are swallowed without output; only runtime exceptions are
				// printed before falling through.
				e.printStackTrace();
			}
		}	
		// Holds the cached image on a cache hit; on a miss whose lookup found no usable image, it
		// is null.
		return image;
	}
}
