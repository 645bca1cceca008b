/*
 * Base activity that, only on first creation without saved state, asks QuatefenService to schedule
 * a premium restore; recreations skip it.
 */
package com.quatefen.open;

import android.os.Bundle;

import base.BaseActivity2;

import com.quatefen.open.service.QuatefenService;

/**
 * サービス起動事前チェックアクティビティ
 */
public abstract class ServiceStartActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            QuatefenService.schedulePremiumRestore(this);
        }
    }
}
