/*
 * Wires a dependency graph by hand. The builder produces an application-level component that
 * caches one AccountService. That component hands out retained-activity components, which in turn
 * hand out activity components and view-model components. Each nested component keeps references
 * to its parents, so its providers can reach the shared state: the application component's cached
 * AccountService provider and its ApplicationContextModule. The view-model component maps the
 * AccountManagementViewModel class name to a provider that builds a new view model from that
 * cached service. Callers must supply an ApplicationContextModule, an Activity and a
 * SavedStateHandle to the matching builders before calling build().
 */
package com.quatefen.open;

import android.app.Activity;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import accountmodel.AccountViewModelNameProvider;
import app.market.di.MarketModule;
import market.ServiceModule;
import service.AccountService;
import com.quatefen.open.account.presentation.AccountManagementActivity;
import com.quatefen.open.account.view_model.AccountManagementViewModel;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

public final class AccountManagementComponent {

  /**
   * Entry point for the graph. The returned builder needs appModule(...) before build(), or
   * build() fails its builder-requirement check.
   */
  public static ComponentBuilder builder() {
    return new ComponentBuilder();
  }

  public static final class ComponentBuilder {
    /**
     * No method here sets this field, so build() always supplies a default ServiceModule.
     */
    private ServiceModule serviceModule;

    private ApplicationContextModule appModule;

    private ComponentBuilder() {
    }

    /**
     * checkNotNull rejects null right away, so a missing module is reported at this call and not
     * later inside the graph.
     */
    public ComponentBuilder appModule(ApplicationContextModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Each call makes a new, independent application component with its own AccountService cache.
     * Two build() calls therefore give two separate service instances.
     */
    public BaseServiceHost build() {
      // Throws IllegalStateException if appModule(...) was never called.
      Preconditions.checkBuilderRequirement(appModule, ApplicationContextModule.class);
      if (serviceModule == null) {
        serviceModule = new ServiceModule();
      }
      return new ApplicationComponentImpl(appModule, serviceModule);
    }
  }

  /**
   * Root of the graph. It holds both modules and the single cached AccountService provider that
   * every view model built beneath it shares.
   */
  private static final class ApplicationComponentImpl extends BaseServiceHost {
    private final ApplicationContextModule appModule;

    private final ServiceModule serviceModule;

    /**
     * Alias of this that is passed to child providers and builders, so they can reach the modules
     * and the cached provider.
     */
    private final ApplicationComponentImpl selfInstance = this;

    /**
     * Supplies the AccountService. Because it is wrapped in DoubleCheck, the first get() calls
     * MarketModule.provideLoader and every later get() returns that same instance.
     */
    private Provider<AccountService> viewModelFactoryProvider;

    private ApplicationComponentImpl(ApplicationContextModule appModuleParam,
        ServiceModule serviceModuleParam) {
      this.appModule = appModuleParam;
      this.serviceModule = serviceModuleParam;
      // initialize only wires the lazy provider. No AccountService is created until the first
      // get().
      initialize(appModuleParam, serviceModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(ApplicationContextModule appModuleParam,
        final ServiceModule serviceModuleParam) {
      // Id 0 selects the AccountService case in SingletonProvider.get(), and DoubleCheck makes the
      // result a singleton for this component.
      this.viewModelFactoryProvider = DoubleCheck.provider(new SingletonProvider<AccountService>(selfInstance, 0));
    }

    /**
     * Empty: nothing is injected into the application object here.
     */
    @Override
    public void initialize(QuatefenApplication quatefenApplication) {
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Returns a new builder on each call, and each retained component built from it gets its own
      // lifecycle object.
      return new ActivityRetainedCBuilder(selfInstance);
    }

    private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
      private final ApplicationComponentImpl applicationComponent;

      @Override
      public BaseHiltActivity build() {
        return new ActivityRetainedComponentImpl(applicationComponent);
      }

      private ActivityRetainedCBuilder(ApplicationComponentImpl applicationComponent) {
        this.applicationComponent = applicationComponent;
      }
    }

    /**
     * Sits between the application component and the activity components. It owns a cached
     * lifecycle object and passes itself and the application component down to each activity
     * component.
     */
    private static final class ActivityRetainedComponentImpl extends BaseHiltActivity {
      private final ApplicationComponentImpl applicationComponent;

      private final ActivityRetainedComponentImpl selfInstance = this;

      /**
       * Raw Provider, so getActivityRetainedLifecycle() has to cast its result.
       */
      private Provider lazyProvider;

      private ActivityRetainedComponentImpl(ApplicationComponentImpl applicationComponent) {
        this.applicationComponent = applicationComponent;
        initialize();
      }

      @SuppressWarnings("unchecked")
      private void initialize() {
        // Provider id 0 supplies the object that getActivityRetainedLifecycle() returns.
        this.lazyProvider = DoubleCheck.provider(new ActivityRetainedProvider<>(applicationComponent, selfInstance, 0));
      }

      @Override
      public ActivityComponentBuilder activityComponentBuilder() {
        // Returns a new builder on each call. That builder needs activity(...) before build().
        return new ActivityCBuilder(applicationComponent, selfInstance);
      }

      @Override
      public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        // The first call creates the lifecycle object through the factory. DoubleCheck returns
        // that same object on later calls for this component.
        return (ActivityRetainedLifecycle) lazyProvider.get();
      }

      /**
       * Dispatches on id. Only id 0 is defined and any other id throws AssertionError, so adding a
       * binding needs both a new case here and a matching id where the provider is created.
       */
      private static final class ActivityRetainedProvider<T> implements Provider<T> {
        private final ApplicationComponentImpl applicationComponent;

        private final ActivityRetainedComponentImpl retainedComponent;

        private final int id;

        ActivityRetainedProvider(ApplicationComponentImpl applicationComponent,
            ActivityRetainedComponentImpl retainedComponent, int id) {
          this.applicationComponent = applicationComponent;
          this.retainedComponent = retainedComponent;
          this.id = id;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
          switch (id) {
            case 0:
            return (T) ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();

            default:
            throw new AssertionError(id);
          }
        }
      }
    }

    private static final class ActivityCBuilder implements ActivityComponentBuilder {
      private final ApplicationComponentImpl applicationComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponent;

      /**
       * Stays null until activity(...) is called, and build() checks it.
       */
      private Activity activity;

      /**
       * activity(activity) must be called before build(), because build() builds with whatever activity is
       * stored.
       */
      @Override
      public BaseAccountActivity build() {
        // Throws IllegalStateException if activity(...) was never called.
        Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new ActivityComponentImpl(applicationComponent, activityRetainedComponent, activity);
      }

      private ActivityCBuilder(ApplicationComponentImpl applicationComponent,
          ActivityRetainedComponentImpl activityRetainedComponent) {
        this.applicationComponent = applicationComponent;
        this.activityRetainedComponent = activityRetainedComponent;
      }

      @Override
      public ActivityCBuilder activity(Activity activityParam) {
        this.activity = Preconditions.checkNotNull(activityParam);
        return this;
      }
    }

    private static final class ActivityComponentImpl extends BaseAccountActivity {
      private final ApplicationComponentImpl applicationComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponent;

      private final ActivityComponentImpl selfInstance = this;

      private ActivityComponentImpl(ApplicationComponentImpl applicationComponent,
          ActivityRetainedComponentImpl activityRetainedComponent, Activity activityParam) {
        this.applicationComponent = applicationComponent;
        this.activityRetainedComponent = activityRetainedComponent;

      }

      @Override
      public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // Builds a new factory on every call from three parts: the Application taken from the app
        // module, the view-model key set, and a new ViewModelCBuilder bound to this activity's
        // retained component. View models created through it therefore share the application-wide
        // AccountService.
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(applicationComponent.appModule), viewModelKeys(), new ViewModelCBuilder(applicationComponent, activityRetainedComponent));
      }

      /**
       * Empty: AccountManagementActivity receives no field injection from this component.
       */
      @Override
      public void injectActivity(AccountManagementActivity accountManagementActivity) {
      }

      public Set<String> viewModelKeys() {
        // One-element immutable set holding the value from AccountViewModelNameProvider.provide().
        // ImmutableSet.of rejects a null element with NullPointerException.
        return com.google.common.collect.ImmutableSet.of(AccountViewModelNameProvider.provide());
      }
    }

    private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
      private final ApplicationComponentImpl applicationComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponent;

      /**
       * Stays null until savedStateHandle(...) is called, and build() checks it.
       */
      private SavedStateHandle savedStateHandle;

      /**
       * savedStateHandle(handle) must be called before build().
       */
      @Override
      public BaseQuatefenComponent build() {
        // Throws IllegalStateException if savedStateHandle(...) was never called.
        Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
        return new ViewModelComponentImpl(applicationComponent, activityRetainedComponent, savedStateHandle);
      }

      private ViewModelCBuilder(ApplicationComponentImpl applicationComponent,
          ActivityRetainedComponentImpl activityRetainedComponent) {
        this.applicationComponent = applicationComponent;
        this.activityRetainedComponent = activityRetainedComponent;
      }

      @Override
      public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
        this.savedStateHandle = Preconditions.checkNotNull(handle);
        return this;
      }
    }

    /**
     * Holds the view-model provider and exposes it through a map keyed by the fully qualified
     * class name.
     */
    private static final class ViewModelComponentImpl extends BaseQuatefenComponent {
      private final ApplicationComponentImpl applicationComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponent;

      private final ViewModelComponentImpl selfInstance = this;

      /**
       * Not wrapped in DoubleCheck, so each get() builds a new AccountManagementViewModel.
       */
      private Provider<AccountManagementViewModel> viewModelProvider;

      private ViewModelComponentImpl(ApplicationComponentImpl applicationComponent,
          ActivityRetainedComponentImpl activityRetainedComponent,
          SavedStateHandle handleParam) {
        this.applicationComponent = applicationComponent;
        this.activityRetainedComponent = activityRetainedComponent;

        initialize(handleParam);

      }

      @SuppressWarnings("unchecked")
      private void initialize(final SavedStateHandle handleParam) {
        this.viewModelProvider = new ViewModelProvider<AccountManagementViewModel>(applicationComponent, activityRetainedComponent, selfInstance, 0);
      }

      @Override
      public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
        // Immutable map with one entry, from the class name to its provider. The provider is cast
        // to the raw type so it fits Provider<ViewModel>.
        return com.google.common.collect.ImmutableMap.of("com.quatefen.open.account.view_model.AccountManagementViewModel", ((Provider) (viewModelProvider)));
      }

      private static final class ViewModelProvider<T> implements Provider<T> {
        private final ApplicationComponentImpl applicationComponent;

        private final ActivityRetainedComponentImpl activityRetainedComponent;

        private final ViewModelComponentImpl viewModelComponent;

        private final int id;

        ViewModelProvider(ApplicationComponentImpl applicationComponent,
            ActivityRetainedComponentImpl activityRetainedComponent,
            ViewModelComponentImpl viewModelComponent, int id) {
          this.applicationComponent = applicationComponent;
          this.activityRetainedComponent = activityRetainedComponent;
          this.viewModelComponent = viewModelComponent;
          this.id = id;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
          switch (id) {
            case 0: // com.quatefen.open.account.view_model.AccountManagementViewModel 
            // Reads the application component's DoubleCheck provider. Every view model built under
            // the same application component therefore receives the same AccountService.
            return (T) new AccountManagementViewModel(applicationComponent.viewModelFactoryProvider.get());

            default:
            throw new AssertionError(id);
          }
        }
      }
    }

    /**
     * Application-level dispatcher keyed by id. Only id 0, the AccountService, exists, and any
     * other id throws AssertionError.
     */
    private static final class SingletonProvider<T> implements Provider<T> {
      private final ApplicationComponentImpl component;

      private final int id;

      SingletonProvider(ApplicationComponentImpl component, int id) {
        this.component = component;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // AccountService 
          // Gets the Context from the application module and passes it, with the ServiceModule, to
          // MarketModule.provideLoader. This runs once per component because of the DoubleCheck
          // wrapper set up in initialize.
          return (T) MarketModule.provideLoader(component.serviceModule, ApplicationContextModule_ProvideContextFactory.provideContext(component.appModule));

          default:
          throw new AssertionError(id);
        }
      }
    }
  }
}
