package com.quatefen.open;

import app.seltato.CacheApplication;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;

abstract class BaseHiltApplication extends CacheApplication implements dd.b_2 {
    private boolean injected = false;

    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
            @Override
            public Object get() {
                return AccountManagementComponent.builder()
                        .applicationModule(new cd.a_2(BaseHiltApplication.this))
                        .build();
            }
        }
    );

    protected void injectIfNeeded() {
        // The flag is set before initialize runs, so initialization happens at most once, even if
        // it throws.
        if (!injected) {
            injected = true;
            ((ApplicationInitializer) h()).initialize((QuatefenApplication) dd.c_2.a(this));
        }
    }

    @Override
    public void onCreate() {
        // Initialization runs before the base class onCreate.
        injectIfNeeded();
        super.onCreate();
    }

    public final ApplicationComponentManager componentManager() {
        return componentManager;
    }

    @Override
    public final Object h() {
        // Returns the component built by the supplier above. injectIfNeeded casts it to
        // ApplicationInitializer.
        return componentManager().generatedComponent();
    }
}
