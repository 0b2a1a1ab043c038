/*
 * Gates app start on a one-time policy consent. onCreate reads an int flag from private shared
 * preferences; when it is nonzero it goes straight to the player activity, otherwise it shows a
 * layout whose text has two clickable spans that open the agreement and policy pages. Agreeing
 * stores the flag as 1 and moves on, while cancelling ends the process. isAgreePolicy must be
 * loaded in onCreate before needShowPolicyPanel is called.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import com.valrorex.starhacker.resources.R;

public class PolicyDialogActivity extends Activity {
    private static final String sharedPrefFile = "com.valrorex.starhacker.policy";
    private static final String agreeStoreKey = "AgreePolicy";
    private static final String privacyPolicyUrl = "https://app-policy.example/privacypolicy.html";
    private static final String userAgreementUrl = "https://app-policy.example/useragreement.html";

    private boolean isAgreePolicy = false;

    private SharedPreferences mPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = getSharedPreferences(sharedPrefFile, Activity.MODE_PRIVATE);
        // Any nonzero stored value counts as agreement, and a missing key reads as 0, so the first
        // launch shows the panel.
        isAgreePolicy = (mPreferences.getInt(agreeStoreKey, 0) != 0);

        if ( needShowPolicyPanel() ){
            showPolicy();
        }else {
            enterUnityPlayer();
        }
    }

    public boolean needShowPolicyPanel(){
        return !isAgreePolicy;
    }

    private void showPolicy(){
        setContentView(R.layout.activity_policy);
        TextView tvContent = findViewById(R.id.tv_1);
        TextView tvCancel = findViewById(R.id.tv_cancel);
        TextView tvAgree = findViewById(R.id.tv_agree);
        tvCancel.setOnClickListener( (View v) -> finishApp() );
        tvAgree.setOnClickListener( (View v) -> agreePolicy() );

        // The span offsets below are fixed character indices into this text, so any rewording
        // means recomputing them or the links land on the wrong characters.
        String content = "我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在使用我们的产品前，请您务必审慎阅读、充分理解《用户协议》与《隐私政策》各条款，我们会按照上述协议及政策收集、使用和共享您的个人信息。";
        int clickColorInt =  Color.rgb(0,0,240);

        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(content);

        // Character ranges of the two bracketed document titles in the text above
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUrl(userAgreementUrl);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Setting the colour after super overrides the default link colour, and the
                // underline is turned off.
                ds.setColor(clickColorInt);
                ds.setUnderlineText(false);
            }
        }, 55, 61, 0);

        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUrl(privacyPolicyUrl);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(clickColorInt);
                ds.setUnderlineText(false);
            }
        }, 62, 68, 0);

        // Without LinkMovementMethod the spans are drawn but taps on them do nothing.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(style, TextView.BufferType.SPANNABLE);
    }

    private void agreePolicy(){
        isAgreePolicy = true;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(agreeStoreKey, isAgreePolicy ? 1 : 0);
        // apply writes in the background, which is enough here because the field is already true
        // for this instance.
        editor.apply();

        enterUnityPlayer();
    }

    private void openUrl(String url){
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void enterUnityPlayer(){
        startActivity(new Intent(this, UnityPlayerActivity.class));
        // Finishing takes this activity off the back stack, so Back from the player does not
        // return to the consent screen.
        finish();
    }

    private void finishApp(){
        // Cancel ends the whole process with status 0 and stores nothing, so the panel appears
        // again on the next launch.
        System.exit(0);
    }
}
