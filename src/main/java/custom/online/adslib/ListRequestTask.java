/*
 * Fetches a JSON list of promoted apps with a POST in the background, picks one that is eligible,
 * and shows it in a dialog once its image has loaded. The app ids already shown are kept as a JSON
 * array string in private shared preferences. onPostExecute reads that array to skip those ids,
 * trims entries the server no longer lists, and appends the new id after the dialog appears. When
 * it ends without a dialog because there was no response, an empty list, nothing eligible, an
 * image error, bad JSON or a dialog that could not be shown, it calls onCancelClick on the
 * listener if one is set.
 */
package custom.online.adslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListRequestTask extends AsyncTask<String, String, String> {
	String url="http://www.ad-feed.example/newad/adtvmo.php";
	 public static final String TAG_AD_DIALOG = "AD_DIALOG";
     /**
      * This listener is passed on to the dialog and gets onCancelClick whenever no ad is shown;
      * every call site checks it for null, so leaving it unset is allowed.
      */
     public AddDialogFragment.OnDialogClickListener onDialogClickListener;
	public static final String PREFS_NAME = "ADS_APPS";
	/**
	 * The stored value is a JSON array of objects that each hold one appid field.
	 */
	public static final String PREFS_JSON_KEY = "jsonData";
	Context ctx;
	SharedPreferences prefs;
	/**
	 * The context also supplies the package manager and, when the image arrives, the fragment
	 * manager, so it must be a FragmentActivity by then.
	 */
	public ListRequestTask(Context ctx){
		this.ctx = ctx;
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		 InputStream is = null;
		 String json = null;
		try {
		    DefaultHttpClient httpClient = new DefaultHttpClient(); 
		    HttpPost httpPost = new HttpPost(url); 
		    HttpResponse httpResponse = httpClient.execute(httpPost);
		    HttpEntity httpEntity = httpResponse.getEntity();
		    is = httpEntity.getContent();           
		} catch (Exception e) {
			e.printStackTrace();
        }
		// If the request failed, is is still null and building the reader throws, so the catch
		// leaves json null and onPostExecute takes the cancel path.
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    // readLine strips line breaks, so the returned body is the lines joined with no
		    // separators.
		    while ((line = reader.readLine()) != null) {
		        sb.append(line);
                
		    }
		    json = sb.toString();
		} catch (Exception e) { 
		    Log.e("Buffer Error", "Error converting result " + e.toString());
		} finally {
		    try { if(is!=null) is.close(); } catch (Exception e) {}
		}
		return json;
	}

	/**
	 * An installed package is detected by asking the package manager for its info and treating
	 * NameNotFoundException as not installed.
	 */
	public boolean isPackageExisted(String targetPackage){
	    PackageManager pm=ctx.getPackageManager();
	    try {
	        pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	    return true;
	}	
	
	@Override
	protected void onPostExecute(String result) {
	// A null body means the request or the read failed.
	if(result==null) {
        if(onDialogClickListener!=null){
			onDialogClickListener.onCancelClick();
		}
        return;
    }
	try {
            JSONArray json = new JSONArray(result);
            boolean first=false;
            if (json.length() > 0) {
            	JSONObject adApp=null;
            	JSONArray jsonArr=null;
            	// With a stored history, offers are filtered against it; on the first run only
            	// installed apps are skipped.
            	if(prefs.getString(PREFS_JSON_KEY,null)!=null){
            		JSONArray notOn=new JSONArray(prefs.getString(PREFS_JSON_KEY,null));
            		jsonArr=notOn;
            		// pick the first offered app that was not shown yet and is not installed
            		for(int i=0;i<json.length();i++){
                        JSONObject jo = json.getJSONObject(i);
                        boolean ads=true;
                        for(int j=0;j<notOn.length();j++){
                            JSONObject joo=notOn.getJSONObject(j);
                            // An offer is rejected if any stored entry has the same appid or the
                            // app is installed. For offers [A, B] and stored [A], A is rejected
                            // and B is picked unless it is installed.
                            if((!first&&jo.getString("appid").equals(joo.getString("appid")))
                            		||isPackageExisted(jo.getString("appid"))) ads=false;
                        }
                                                // An empty stored array makes the inner loop run
                                                // zero times, so only the installed check decides
                                                // here.
                                                if(notOn.length()==0){
                            if(!isPackageExisted(jo.getString("appid"))){
                                adApp =jo;
                                break;
                            }
                        }else if(ads){
                            adApp =jo;
                            break;
                        }
                    }
                    // drop stored entries that are no longer offered by the server
                    JSONArray arrToCheckList=new JSONArray();
                    // For stored [A, C] and offers [A, B], only A is kept, the lengths differ, and
                    // the trimmed list is saved.
                    for(int i=0;i<notOn.length();i++){
                        JSONObject oneOfList=notOn.getJSONObject(i);
                        boolean offered=false;
                        for(int k=0;k<json.length();k++){
                            if(json.getJSONObject(k).getString("appid").equals(oneOfList.getString("appid"))) offered=true;
                        }
                        if(offered){
                            arrToCheckList.put(oneOfList);
                        }
                    }
                    // Preferences are rewritten only when an entry was dropped; jsonArr then
                    // points at the trimmed list, so the next id is appended to that list.
                    if(arrToCheckList.length()!=notOn.length()){
                        jsonArr=arrToCheckList;
                        prefs.edit().putString(PREFS_JSON_KEY, jsonArr.toString()).commit();
                    }
        		}else{
        			// A null history tells the image callback to start a fresh one-entry list
        			// instead of appending.
        			jsonArr=null;
	                for(int i=0;i<json.length();i++){
                        JSONObject jo = json.getJSONObject(i);
                        if(!isPackageExisted(jo.getString("appid"))){
                            adApp =jo;
                            break;
                        }
                    }
        		}
        		// This is reached when every offer is installed or was already shown.
        		if(adApp==null){
				if(onDialogClickListener!=null){
					onDialogClickListener.onCancelClick();
				}
				return;
        		}

				ImageLoader mImageLoader = VolleySingleton.getInstance(ctx).getImageLoader();
				final String packageId= adApp.getString("appid");
                // A final copy is needed so the anonymous listener can use it.
                final JSONArray jsonA=jsonArr;
				String url= adApp.getString("imgurl");
		     	mImageLoader.get(url, new ImageLoader.ImageListener() {
								@Override
								public void onErrorResponse(
										VolleyError arg0) {
						            if(onDialogClickListener!=null){
										onDialogClickListener.onCancelClick();
									}
								}
						
								@Override
								public void onResponse(
										final ImageLoader.ImageContainer response,
										boolean arg1) {
									// Volley's ImageLoader can call onResponse first with no
									// bitmap while a network load is still pending; such calls do
									// nothing here, and the later call that has the bitmap shows
									// the dialog.
									if(response.getBitmap()!=null){
										try{
										// If show throws IllegalStateException, control jumps to
										// the cancel path below and the id is not recorded, so
										// that app can be offered again.
										AddDialogFragment.newInstance(response.getBitmap(), packageId,onDialogClickListener).show(((FragmentActivity)ctx).getSupportFragmentManager(), "AdsDialog"); 
		                                // The id is saved only after show returns, so only apps
		                                // whose dialog actually appeared are remembered.
		                                if(jsonA!=null){
		                                JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("appid", packageId);
                                            jsonA.put(jsonObject);
                                            prefs.edit().putString(PREFS_JSON_KEY, jsonA.toString()).commit();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
		                                }else{
		                                    JSONObject jsonObject = new JSONObject();
		                                    JSONArray jsonArray = new JSONArray();
                                            try {
                                                jsonObject.put("appid", packageId);
                                                jsonArray.put(jsonObject);
                                            prefs.edit().putString(PREFS_JSON_KEY, jsonArray.toString()).commit();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
		                                }
                                    }catch(IllegalStateException ise){
                                        if(onDialogClickListener!=null){
                                            onDialogClickListener.onCancelClick();
                                        }
                                    }
									}
								}
							});
            }else{
            	// An empty server list also ends with a cancel.
            	if(onDialogClickListener!=null){
					onDialogClickListener.onCancelClick();
				}
            	return;
            }
        } catch (Exception e) {
            // A body that is not a JSON array, or an offer missing appid or imgurl, throws
            // JSONException, which lands here.
            if(onDialogClickListener!=null){
                onDialogClickListener.onCancelClick();
            }
            e.printStackTrace();
        }}
}
