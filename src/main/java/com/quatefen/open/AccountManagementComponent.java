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

/**
 * Dependency graph for the account management screen, nested as application, activity-retained,
 * activity and view-model components. Each inner component holds references to its parents so it
 * can reach their fields and providers.
 */
public final class AccountManagementComponent {

  public static ComponentBuilder builder() {
    return new ComponentBuilder();
  }

  public static final class ComponentBuilder {
    /**
     * The builder never sets this field, so build() always creates a fresh ServiceModule.
     */
    private ServiceModule serviceModule;

    private cd.a_2 appModule;

    private ComponentBuilder() {
    }

    public ComponentBuilder appModule(cd.a_2 appModule) {
      this.appModule = ed.d_2.b(appModule);
      return this;
    }

    /**
     * appModule must be supplied through appModule(...) before build(). The AccountService
     * provider and the view-model builder read it later.
     */
    public BaseServiceHost build() {
      ed.d_2.a(appModule, cd.a_2.class);
      if (serviceModule == null) {
        serviceModule = new ServiceModule();
      }
      return new ApplicationComponentImpl(appModule, serviceModule);
    }
  }

  private static final class ApplicationComponentImpl extends BaseServiceHost {
    private final cd.a_2 appModule;

    private final ServiceModule serviceModule;

    /**
     * Field initialisers run before the constructor body, so selfInstance is already set when
     * initialize() hands it to a provider.
     */
    private final ApplicationComponentImpl selfInstance = this;

    private gd.a_2<AccountService> viewModelFactoryProvider;

    private ApplicationComponentImpl(cd.a_2 appModuleParam,
        ServiceModule serviceModuleParam) {
      this.appModule = appModuleParam;
      this.serviceModule = serviceModuleParam;
      initialize(appModuleParam, serviceModuleParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(cd.a_2 appModuleParam,
        final ServiceModule serviceModuleParam) {
      // AccountService comes only from SingletonProvider id 0, and view models read it through
      // this field.
      this.viewModelFactoryProvider = ed.a_2.a(new SingletonProvider<AccountService>(selfInstance, 0));
    }

    /**
     * There is nothing to inject into the application.
     */
    @Override
    public void injectApplication(QuatefenApplication quatefenApplication) {
    }

    @Override
    public ad.b_2 activityRetainedComponentBuilder() {
      return new ActivityRetainedComponentBuilder(selfInstance);
    }

    private static final class ActivityRetainedComponentBuilder implements ad.b_2 {
      private final ApplicationComponentImpl applicationComponent;

      @Override
      public BaseHiltActivity a() {
        return new ActivityRetainedComponentImpl(applicationComponent);
      }

      private ActivityRetainedComponentBuilder(ApplicationComponentImpl applicationComponent) {
        this.applicationComponent = applicationComponent;
      }
    }

    private static final class ActivityRetainedComponentImpl extends BaseHiltActivity {
      private final ApplicationComponentImpl applicationComponent;

      private final ActivityRetainedComponentImpl selfInstance = this;

      private gd.a_2 lazyProvider;

      private ActivityRetainedComponentImpl(ApplicationComponentImpl applicationComponent) {
        this.applicationComponent = applicationComponent;
        initialize();
      }

      @SuppressWarnings("unchecked")
      private void initialize() {
        // Provider id 0 supplies the object that retainedLifecycle() returns.
        this.lazyProvider = ed.a_2.a(new ActivityRetainedProvider<>(applicationComponent, selfInstance, 0));
      }

      @Override
      public ad.a_2 activityBuilder() {
        return new ActivityComponentBuilder(applicationComponent, selfInstance);
      }

      @Override
      public xc.a_2 retainedLifecycle() {
        return (xc.a_2) lazyProvider.get();
      }

      private static final class ActivityRetainedProvider<T> implements gd.a_2<T> {
        private final ApplicationComponentImpl applicationComponent;

        private final ActivityRetainedComponentImpl retainedComponent;

        private final int id;

        ActivityRetainedProvider(ApplicationComponentImpl applicationComponent,
            ActivityRetainedComponentImpl retainedComponent, int id) {
          this.applicationComponent = applicationComponent;
          this.retainedComponent = retainedComponent;
          this.id = id;
        }

        /**
         * Only id 0 is defined, and any other id throws AssertionError. A new binding needs both a
         * new id and a new case.
         */
        @SuppressWarnings("unchecked")
        @Override
        public T get() {
          switch (id) {
            case 0:
            return (T) dagger.hilt.android.internal.managers.c_2.a();

            default:
            throw new AssertionError(id);
          }
        }
      }
    }

    private static final class ActivityComponentBuilder implements ad.a_2 {
      private final ApplicationComponentImpl applicationComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponent;

      private Activity activity;

      /**
       * b(activity) must be called before a(), because a() builds with whatever activity is
       * stored.
       */
      @Override
      public BaseAccountActivity a() {
        ed.d_2.a(activity, Activity.class);
        return new ActivityComponentImpl(applicationComponent, activityRetainedComponent, activity);
      }

      private ActivityComponentBuilder(ApplicationComponentImpl applicationComponent,
          ActivityRetainedComponentImpl activityRetainedComponent) {
        this.applicationComponent = applicationComponent;
        this.activityRetainedComponent = activityRetainedComponent;
      }

      @Override
      public ActivityComponentBuilder b(Activity activityParam) {
        this.activity = ed.d_2.b(activityParam);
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
      public bd.a_2.b_2 createViewModelBuilder() {
        // The view-model builder gets this activity's retained component, so view models created
        // here share that scope.
        return bd.b_2.a(cd.b_2.a(applicationComponent.appModule), viewModelKeys(), new ViewModelComponentBuilder(applicationComponent, activityRetainedComponent));
      }

      @Override
      public void injectActivity(AccountManagementActivity accountManagementActivity) {
      }

      /**
       * Holds the single name from AccountViewModelNameProvider. It is passed to the factory
       * together with the view-model component builder.
       */
      public Set<String> viewModelKeys() {
        return com.google.common.collect.ImmutableSet.of(AccountViewModelNameProvider.provide());
      }
    }

    private static final class ViewModelComponentBuilder implements ad.c_2 {
      private final ApplicationComponentImpl applicationComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponent;

      private SavedStateHandle savedStateHandle;

      /**
       * b(handle) must be called before a().
       */
      @Override
      public BaseQuatefenComponent a() {
        ed.d_2.a(savedStateHandle, SavedStateHandle.class);
        return new ViewModelComponentImpl(applicationComponent, activityRetainedComponent, savedStateHandle);
      }

      private ViewModelComponentBuilder(ApplicationComponentImpl applicationComponent,
          ActivityRetainedComponentImpl activityRetainedComponent) {
        this.applicationComponent = applicationComponent;
        this.activityRetainedComponent = activityRetainedComponent;
      }

      @Override
      public ViewModelComponentBuilder b(SavedStateHandle handle) {
        this.savedStateHandle = ed.d_2.b(handle);
        return this;
      }
    }

    private static final class ViewModelComponentImpl extends BaseQuatefenComponent {
      private final ApplicationComponentImpl applicationComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponent;

      private final ViewModelComponentImpl selfInstance = this;

      private gd.a_2<AccountManagementViewModel> viewModelProvider;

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
      public Map<String, gd.a_2<ViewModel>> getHiltViewModelMap() {
        // The map has one entry, keyed by the fully qualified class name of
        // AccountManagementViewModel. A view model not listed here has no provider in this
        // component.
        return com.google.common.collect.ImmutableMap.of("com.quatefen.open.account.view_model.AccountManagementViewModel", ((gd.a_2) (viewModelProvider)));
      }

      private static final class ViewModelProvider<T> implements gd.a_2<T> {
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
            // Each get() constructs a new view model. Its AccountService comes from the
            // application component's provider.
            return (T) new AccountManagementViewModel(applicationComponent.viewModelFactoryProvider.get());

            default:
            throw new AssertionError(id);
          }
        }
      }
    }

    private static final class SingletonProvider<T> implements gd.a_2<T> {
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
          // AccountService is built from serviceModule and from a value taken from appModule. Both
          // are fixed once the component is built.
          return (T) MarketModule.provideLoader(component.serviceModule, cd.c_2.a(component.appModule));

          default:
          throw new AssertionError(id);
        }
      }
    }
  }
}
