package name.sydalia.think.main.input;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import name.sydalia.account.AccountManager;
import name.sydalia.account.pay.PayActivity;
import name.sydalia.base.pref.SwitchChangedCallback;
import name.sydalia.base.pref.SwitchCheckListener;
import name.sydalia.base.pref.XCategoryUI;
import name.sydalia.base.pref.XPreferenceListUI;
import name.sydalia.base.pref.XSwitchUI;
import name.sydalia.think.AppContext;
import name.sydalia.think.BaseSettingActivity;
import name.sydalia.think.BroadcastActions;
import name.sydalia.think.CategoryRefresher;
import name.sydalia.think.ConstructorMarker;
import name.sydalia.think.KotlinMetadata;
import name.sydalia.think.LambdaBase;
import name.sydalia.think.LazyValue;
import name.sydalia.think.LazyValues;
import name.sydalia.think.LocalBroadcaster;
import name.sydalia.think.NoArgFunction;
import name.sydalia.think.NotNullMark;
import name.sydalia.think.NullChecks;
import name.sydalia.think.NullableMark;
import name.sydalia.think.R;
import name.sydalia.think.SettingKeys;
import name.sydalia.think.ThinkApp;
import name.sydalia.think.main.MainActivity;

@KotlinMetadata(bv = {1, 0, 3}, d1 = "\0\"\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0010\u000e\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\n\u0018\0 \u000f2\b\u0012\u0004\u0012\u00020\u00020\u0001:\u0002\u0010\u0011B\u0007\u00a2\u0006\u0004\b\r\u0010\u000eJ\u000f\u0010\u0004\u001a\u00020\u0003H\u0016\u00a2\u0006\u0004\b\u0004\u0010\u0005J\u0019\u0010\t\u001a\u00020\b2\b\u0010\u0007\u001a\u0004\u0018\u00010\u0006H\u0014\u00a2\u0006\u0004\b\t\u0010\nJ\u000f\u0010\u000b\u001a\u00020\u0002H\u0016\u00a2\u0006\u0004\b\u000b\u0010\f\u00a8\u0006\u0012", d2 = {"Lname/sydalia/think/main/input/SettingInputLayoutActivity;", "Lname/sydalia/think/at2;", "Lname/sydalia/think/main/input/SettingInputLayoutActivity$b;", "", "n1", "()Ljava/lang/String;", "Landroid/os/Bundle;", "savedInstanceState", "Lname/sydalia/think/qw1;", "onCreate", "(Landroid/os/Bundle;)V", "o1", "()Lname/sydalia/think/main/input/SettingInputLayoutActivity$b;", "<init>", "()V", "h0", "a", "b", "app_inboxRelease"}, k = 1, mv = {1, 4, 2})
public final class SettingInputLayoutActivity extends BaseSettingActivity<SettingInputLayoutActivity.SettingsFragment> {
  @NotNullMark
  public static final InputLayoutLauncher LAUNCHER = new InputLayoutLauncher(null);
  private HashMap viewCache;

  @Override
  @NotNullMark
  public String getPageTitle() {
    String string = getString(R.string.title_setting);
    NullChecks.checkExpressionNotNull(string, "getString(R.string.title_setting)");
    return string;
  }

  @Override
  @NotNullMark
  public SettingsFragment createFragment() {
    return new SettingsFragment();
  }

  @Override
  protected void onCreate(@NullableMark Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void _$_clearFindViewByIdCache() {
    HashMap hashMap = this.viewCache;
    if (hashMap != null) {
      hashMap.clear();
    }
  }

  @Override
  public View _$_findCachedViewById(int i) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    View view = (View) this.viewCache.get(Integer.valueOf(i));
    if (view != null) {
      return view;
    }
    View findViewById = findViewById(i);
    this.viewCache.put(Integer.valueOf(i), findViewById);
    return findViewById;
  }

  @KotlinMetadata(bv = {1, 0, 3}, d1 = "\u00005\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\b\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\n\n\u0002\u0018\u0002\n\u0002\b\n\n\u0002\b\u0012*\u0001&\u0018\u00002\u00020\u0001B\u0007\u00a2\u0006\u0004\b6\u0010\u0004J\u000f\u0010\u0003\u001a\u00020\u0002H\u0002\u00a2\u0006\u0004\b\u0003\u0010\u0004J\u000f\u0010\u0005\u001a\u00020\u0002H\u0002\u00a2\u0006\u0004\b\u0005\u0010\u0004J\u000f\u0010\u0007\u001a\u00020\u0006H\u0016\u00a2\u0006\u0004\b\u0007\u0010\bJ\u000f\u0010\t\u001a\u00020\u0002H\u0016\u00a2\u0006\u0004\b\t\u0010\u0004R\u001d\u0010\u000f\u001a\u00020\n8B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u000b\u0010\f\u001a\u0004\b\r\u0010\u000eR\u001d\u0010\u0014\u001a\u00020\u00108B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u0011\u0010\f\u001a\u0004\b\u0012\u0010\u0013R\u001d\u0010\u0017\u001a\u00020\u00108B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u0015\u0010\f\u001a\u0004\b\u0016\u0010\u0013R\u001d\u0010\u001a\u001a\u00020\n8B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u0018\u0010\f\u001a\u0004\b\u0019\u0010\u000eR\u001d\u0010\u001f\u001a\u00020\u001b8B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u001c\u0010\f\u001a\u0004\b\u001d\u0010\u001eR\u001d\u0010\"\u001a\u00020\n8B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b \u0010\f\u001a\u0004\b!\u0010\u000eR\u001d\u0010%\u001a\u00020\n8B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b#\u0010\f\u001a\u0004\b$\u0010\u000eR\u0016\u0010)\u001a\u00020&8\u0002@\u0002X\u0082\u0004\u00a2\u0006\u0006\n\u0004\b'\u0010(R\u001d\u0010,\u001a\u00020\n8B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b*\u0010\f\u001a\u0004\b+\u0010\u000eR\u001d\u0010/\u001a\u00020\u00108B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b-\u0010\f\u001a\u0004\b.\u0010\u0013R\u001d\u00102\u001a\u00020\n8B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b0\u0010\f\u001a\u0004\b1\u0010\u000eR\u001d\u00105\u001a\u00020\n8B@\u0002X\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b3\u0010\f\u001a\u0004\b4\u0010\u000e\u00a8\u00067", d2 = {"name/sydalia/think/main/input/SettingInputLayoutActivity$b", "Lname/sydalia/think/at2$a;", "Lname/sydalia/think/qw1;", "F3", "()V", "G3", "", "q3", "()I", "p3", "Lname/sydalia/base/pref/XSwitchUI;", "k1", "Lname/sydalia/think/hu1;", "C3", "()Lname/sydalia/base/pref/XSwitchUI;", "showInnerLinkToolbar", "Lname/sydalia/base/pref/XCategoryUI;", "p1", "w3", "()Lname/sydalia/base/pref/XCategoryUI;", "categoryToolbar", "r1", "u3", "categoryCheckBoxColor", "l1", "E3", "showVoiceInToolbar", "Lname/sydalia/base/pref/XPreferenceListUI;", "s1", "z3", "()Lname/sydalia/base/pref/XPreferenceListUI;", "keyHighlighterColor", "o1", "x3", "keyCheckedWithLine", "j1", "A3", "showCameraInToolbar", "name/sydalia/think/main/input/SettingInputLayoutActivity$b$d", "t1", "Lname/sydalia/think/main/input/SettingInputLayoutActivity$b$d;", "checkListener", "m1", "D3", "showTimeInToolbar", "q1", "v3", "categoryHighColor", "n1", "y3", "keyHighWithBold", "i1", "B3", "showCheckBoxInToolbar", "<init>", "app_inboxRelease"}, k = 1, mv = {1, 4, 2})
  public static final class SettingsFragment extends BaseSettingActivity.BaseSettingFragment {
    private final LazyValue categoryCheckBoxColor;
    
    private final LazyValue categoryHighColor;
    
    private final LazyValue categoryToolbar;
    
    private final LazyValue keyCheckedWithLine;
    
    private final LazyValue keyHighWithBold;
    
    private final LazyValue keyHighlighterColor;
    
    private final LazyValue showCameraInToolbar;
    
    private final LazyValue showCheckBoxInToolbar;
    
    private final LazyValue showInnerLinkToolbar;
    
    private final LazyValue showTimeInToolbar;
    
    private final LazyValue showVoiceInToolbar;
    
    private final SwitchCheckListener checkListener;
    
    private HashMap viewCache;
    
    public SettingsFragment() {
      this.showCheckBoxInToolbar = LazyValues.lazy(new ShowCheckBoxSwitchProvider());
      this.showCameraInToolbar = LazyValues.lazy(new ShowCameraSwitchProvider());
      this.showInnerLinkToolbar = LazyValues.lazy(new ShowInnerLinkSwitchProvider());
      this.showVoiceInToolbar = LazyValues.lazy(new ShowVoiceSwitchProvider());
      this.showTimeInToolbar = LazyValues.lazy(new ShowTimeSwitchProvider());
      this.keyHighWithBold = LazyValues.lazy(new KeyHighWithBoldProvider());
      this.keyCheckedWithLine = LazyValues.lazy(new KeyCheckedWithLineProvider());
      this.categoryToolbar = LazyValues.lazy(new CategoryToolbarProvider());
      this.categoryHighColor = LazyValues.lazy(new CategoryHighColorProvider());
      this.categoryCheckBoxColor = LazyValues.lazy(new CategoryCheckBoxColorProvider());
      this.keyHighlighterColor = LazyValues.lazy(new KeyHighlighterColorProvider());
      this.checkListener = new SwitchCheckListener() {
        @Override
        public boolean onCheckedChanged(@NullableMark CompoundButton button, boolean checked) {
          if (AccountManager.Companion.getInstance().isPaidUser()) {
            Intent intent = new Intent(BroadcastActions.Companion.getToolbarChangedAction());
            LocalBroadcaster.getInstance(AppContext.Companion.get()).sendBroadcast(intent);
            return true;
          }
          PayActivity.Launcher launcher = PayActivity.LAUNCHER;
          RecyclerView view = SettingsFragment.this.getListView();
          NullChecks.checkExpressionNotNull(view, "listView");
          PayActivity.Launcher.promptDefault(launcher, view, null, 2, null);
          return false;
        }
      };
    }
    
    private final void restartToMain() {
      getPoster().postDelayed(new Runnable() {
        @Override
        public final void run() {
          Intent intent = new Intent(SettingsFragment.this.v(), MainActivity.class);
          // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK
          intent.setFlags(67141632);
          SettingsFragment.this.startActivity(intent);
          ThinkApp.Companion.exit();
        }
      }, 300L);
    }
    
    private final void refreshCategories() {
      CategoryRefresher refresher = CategoryRefresher.INSTANCE;
      refresher.refresh(getCategoryToolbar());
      refresher.refresh(getCategoryCheckBoxColor());
      refresher.refresh(getCategoryHighColor());
    }

    public static final void callRestartToMain(SettingsFragment fragment) {
      fragment.restartToMain();
    }

    public static final void callRefreshCategories(SettingsFragment fragment) {
      fragment.refreshCategories();
    }
    
    @Override
    public void _$_clearFindViewByIdCache() {
      HashMap hashMap = this.viewCache;
      if (hashMap != null) {
        hashMap.clear();
      }
    }
    
    @Override
    public View _$_findCachedViewById(int i) {
      if (this.viewCache == null) {
        this.viewCache = new HashMap();
      }
      View view = (View) this.viewCache.get(Integer.valueOf(i));
      if (view != null) {
        return view;
      }
      View root = getView();
      if (root == null) {
        return null;
      }
      View findViewById = root.findViewById(i);
      this.viewCache.put(Integer.valueOf(i), findViewById);
      return findViewById;
    }
    
    @Override
    public int getPreferenceResId() {
      return R.xml.setting_input_layout;
    }
    
    @Override
    public void initPreferences() {
      getShowCameraInToolbar().setCheckListener(checkListener);
      getShowCheckBoxInToolbar().setCheckListener(checkListener);
      getShowInnerLinkToolbar().setCheckListener(checkListener);
      getShowVoiceInToolbar().setCheckListener(checkListener);
      getShowTimeInToolbar().setCheckListener(checkListener);
      getKeyCheckedWithLine().setCheckListener(new SwitchCheckListener() {
        @Override
        public boolean onCheckedChanged(@NullableMark CompoundButton button, boolean checked) {
          if (AccountManager.Companion.getInstance().isPaidUser()) {
            SettingsFragment.this.getPoster().postDelayed(ExitAppRunnable.INSTANCE, 300L);
            return true;
          }
          PayActivity.Launcher launcher = PayActivity.LAUNCHER;
          RecyclerView view = SettingsFragment.this.getListView();
          NullChecks.checkExpressionNotNull(view, "listView");
          PayActivity.Launcher.promptDefault(launcher, view, null, 2, null);
          return false;
        }
      });
      getKeyHighWithBold().setCheckListener(new SwitchCheckListener() {
        @Override
        public boolean onCheckedChanged(@NullableMark CompoundButton button, boolean checked) {
          if (AccountManager.Companion.getInstance().isPaidUser()) {
            SettingsFragment.this.getPoster().postDelayed(ExitAppRunnable2.INSTANCE, 300L);
            return true;
          }
          PayActivity.Launcher launcher = PayActivity.LAUNCHER;
          RecyclerView view = SettingsFragment.this.getListView();
          NullChecks.checkExpressionNotNull(view, "listView");
          PayActivity.Launcher.promptDefault(launcher, view, null, 2, null);
          return false;
        }
      });
      getKeyHighlighterColor().setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
          boolean accepted;
          if (AccountManager.Companion.getInstance().isPaidUser()) {
            SettingsFragment.callRestartToMain(SettingsFragment.this);
            accepted = true;
          } else {
            PayActivity.Launcher launcher = PayActivity.LAUNCHER;
            RecyclerView view = SettingsFragment.this.getListView();
            NullChecks.checkExpressionNotNull(view, "listView");
            PayActivity.Launcher.promptDefault(launcher, view, null, 2, null);
            accepted = false;
          }
          return accepted;
        }
      });
      getShowTimeInToolbar().setChangedCallback(new SwitchChangedCallback() {
        @Override
        public void onChanged() {
          SettingsFragment.this.getPoster().post(new Runnable() {
            @Override
            public final void run() {
              SettingsFragment.callRefreshCategories(SettingsFragment.this);
            }
          });
        }
      });
      if (Build.VERSION.SDK_INT < 24) {
        getShowVoiceInToolbar().a1(false);
      }
    }
    
    private final XSwitchUI getShowCameraInToolbar() {
      return (XSwitchUI) showCameraInToolbar.getValue();
    }
    
    private final XSwitchUI getShowCheckBoxInToolbar() {
      return (XSwitchUI) showCheckBoxInToolbar.getValue();
    }
    
    private final XSwitchUI getShowInnerLinkToolbar() {
      return (XSwitchUI) showInnerLinkToolbar.getValue();
    }
    
    private final XSwitchUI getShowTimeInToolbar() {
      return (XSwitchUI) showTimeInToolbar.getValue();
    }
    
    private final XSwitchUI getShowVoiceInToolbar() {
      return (XSwitchUI) showVoiceInToolbar.getValue();
    }
    
    private final XCategoryUI getCategoryCheckBoxColor() {
      return (XCategoryUI) categoryCheckBoxColor.getValue();
    }
    
    private final XCategoryUI getCategoryHighColor() {
      return (XCategoryUI) categoryHighColor.getValue();
    }
    
    private final XCategoryUI getCategoryToolbar() {
      return (XCategoryUI) categoryToolbar.getValue();
    }
    
    private final XSwitchUI getKeyCheckedWithLine() {
      return (XSwitchUI) keyCheckedWithLine.getValue();
    }
    
    private final XSwitchUI getKeyHighWithBold() {
      return (XSwitchUI) keyHighWithBold.getValue();
    }
    
    private final XPreferenceListUI getKeyHighlighterColor() {
      return (XPreferenceListUI) keyHighlighterColor.getValue();
    }
    
    @Override
    public void onDestroyView() {
      super.onDestroyView();
      _$_clearFindViewByIdCache();
    }

    private final class ShowCheckBoxSwitchProvider extends LambdaBase<XSwitchUI> implements NoArgFunction<XSwitchUI> {
      ShowCheckBoxSwitchProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showCheckBoxInToolbar");
        NullChecks.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class ShowCameraSwitchProvider extends LambdaBase<XSwitchUI> implements NoArgFunction<XSwitchUI> {
      ShowCameraSwitchProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showCameraInToolbar");
        NullChecks.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class ShowInnerLinkSwitchProvider extends LambdaBase<XSwitchUI> implements NoArgFunction<XSwitchUI> {
      ShowInnerLinkSwitchProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showInnerLinkToolbar");
        NullChecks.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class ShowVoiceSwitchProvider extends LambdaBase<XSwitchUI> implements NoArgFunction<XSwitchUI> {
      ShowVoiceSwitchProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showVoiceInToolbar");
        NullChecks.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class ShowTimeSwitchProvider extends LambdaBase<XSwitchUI> implements NoArgFunction<XSwitchUI> {
      ShowTimeSwitchProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showTimeInToolbar");
        NullChecks.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class KeyHighWithBoldProvider extends LambdaBase<XSwitchUI> implements NoArgFunction<XSwitchUI> {
      KeyHighWithBoldProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("keyHighWithBold");
        NullChecks.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class KeyCheckedWithLineProvider extends LambdaBase<XSwitchUI> implements NoArgFunction<XSwitchUI> {
      KeyCheckedWithLineProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("keyCheckedWithLine");
        NullChecks.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class CategoryToolbarProvider extends LambdaBase<XCategoryUI> implements NoArgFunction<XCategoryUI> {
      CategoryToolbarProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XCategoryUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("categoryToolbar");
        NullChecks.checkNotNull(preference);
        return (XCategoryUI) preference;
      }
    }

    private final class CategoryHighColorProvider extends LambdaBase<XCategoryUI> implements NoArgFunction<XCategoryUI> {
      CategoryHighColorProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XCategoryUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("categoryHighColor");
        NullChecks.checkNotNull(preference);
        return (XCategoryUI) preference;
      }
    }

    private final class CategoryCheckBoxColorProvider extends LambdaBase<XCategoryUI> implements NoArgFunction<XCategoryUI> {
      CategoryCheckBoxColorProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XCategoryUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("categoryCheckBoxColor");
        NullChecks.checkNotNull(preference);
        return (XCategoryUI) preference;
      }
    }

    private final class KeyHighlighterColorProvider extends LambdaBase<XPreferenceListUI> implements NoArgFunction<XPreferenceListUI> {
      KeyHighlighterColorProvider() {
        super(0);
      }

      @Override
      @NotNullMark
      public final XPreferenceListUI invoke() {
        Preference preference = SettingsFragment.this.findPreference(SettingKeys.Companion.getHighlighterColorKey());
        NullChecks.checkNotNull(preference);
        return (XPreferenceListUI) preference;
      }
    }
  }
  
  @KotlinMetadata(bv = {1, 0, 3}, d1 = "\0\u0014\n\0\n\u0002\u0010\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0005\b\u0086\u0003\u0018\u00002\u00020\u0001B\t\b\u0002\u00a2\u0006\u0004\b\u0007\u0010\bJ\u0015\u0010\u0005\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u0002\u00a2\u0006\u0004\b\u0005\u0010\u0006¨\u0006\t", d2 = {"name/sydalia/think/main/input/SettingInputLayoutActivity$a", "", "Landroid/content/Context;", "context", "Lname/sydalia/think/qw1;", "a", "(Landroid/content/Context;)V", "<init>", "()V", "app_inboxRelease"}, k = 1, mv = {1, 4, 2})
  public static final class InputLayoutLauncher {
    private InputLayoutLauncher() {
    }
    
    public final void start(@NotNullMark Context context) {
      NullChecks.checkParameterNotNull(context, "context");
      context.startActivity(new Intent(context, SettingInputLayoutActivity.class));
    }

    public InputLayoutLauncher(ConstructorMarker marker) {
      this();
    }
  }
}
