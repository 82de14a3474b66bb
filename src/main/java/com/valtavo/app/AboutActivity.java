/*
 * Shows the app's version name and code on the about screen, and offers click handlers that open
 * the project website in an external viewer or open the in-app privacy policy screen.
 */
package com.valtavo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity  {

    TextView version,build;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

            version = findViewById(R.id.vesrsion);
            // The label is built from the generated build config, so with the current values it
            // reads "Version : 1.1 [2]".
            version.setText("Version : "+BuildConfig.VERSION_NAME +" ["+BuildConfig.VERSION_CODE+"]");
        }

    public void visitSite(View view){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SITE_URL)));
    }

    public void openPrivacy(View view){
        startActivity(new Intent(getApplicationContext(),PrivacyPolicyActivity.class));
    }

    /**
     * Returns the last three characters of the buildno string resource, for example "10245" gives
     * "245"; a value of exactly three characters comes back as is, and a shorter value or any
     * failure while reading it gives an empty string.
     */
    private String lastThreeChar(){
        try{
            String val  = this.getResources().getString(R.string.buildno);
            if(val.length()==3)
            {
                return val;
            }else if(val.length()>3){
                return val.substring(val.length()-3);
            }
            else{
                return "";
            }
        }catch (Exception e){
            return "";
        }
    }


}
