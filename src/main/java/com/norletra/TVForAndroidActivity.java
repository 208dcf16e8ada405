/*
 * Starts an ad request as soon as the activity is created. When the ad flow reports a cancel, or a
 * result with request code 10001 arrives, it opens a fixed web address in a browser and then
 * closes itself.
 */
package com.norletra;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import custom.online.adslib.AddDialogFragment;
import custom.online.adslib.TaskFragment;

public class TVForAndroidActivity extends FragmentActivity {
   private final String url="http://www.tv-portal.example/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Only the cancel callback leads on to openPortal; the rate callback is left empty.
         TaskFragment.StartAddRequest(this,new AddDialogFragment.OnDialogClickListener() {
                        @Override
                        public void onRateClick() {
                        
                        }
                        @Override
                        public void onCancelClick() {
                            openPortal();
                        }
                    });

    }

    void openPortal(){
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
        // Finishing right after launching the browser keeps this activity off the back stack
        // behind it.
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored.
        if(requestCode==10001){
            openPortal();
        }
    }
}
