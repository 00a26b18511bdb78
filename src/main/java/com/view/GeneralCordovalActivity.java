package com.view;

import android.os.Bundle;

import cn.tallezo.jxgj.data.MyApplication;

import org.apache.cordova.CordovaActivity;

/** Shows the page of extra "url"; as the select-school screen it is left through CommonPlugin "enter". */
public class GeneralCordovalActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before loading so the page's "enter" call can reach this screen; a later instance
        // replaces it.
        MyApplication.selectSchoolActivity = this;
        loadUrl(getIntent().getStringExtra("url"));
    }
}
