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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import name.sydalia.account.pay.PayActivity;
import name.sydalia.base.pref.SwitchChangedCallback;
import name.sydalia.base.pref.XCategoryUI;
import name.sydalia.base.pref.XPreferenceListUI;
import name.sydalia.base.pref.XSwitchUI;
import name.sydalia.think.App;
import name.sydalia.think.BaseSettingActivity;
import name.sydalia.think.BroadcastActions;
import name.sydalia.think.CategoryRefresher;
import name.sydalia.think.CompoundButtonListener;
import name.sydalia.think.ProManager;
import name.sydalia.think.R;
import name.sydalia.think.SettingKeys;
import name.sydalia.think.ThinkApp;
import name.sydalia.think.main.MainActivity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SettingInputLayoutActivity extends BaseSettingActivity<SettingInputLayoutActivity.SettingsFragment> {
  @NotNull
  public static final InputLayoutLauncher LAUNCHER = new InputLayoutLauncher();
  private HashMap viewCache;

  @Override
  @NotNull
  public String getPageTitle() {
    return getString(R.string.title_setting);
  }

  @Override
  @NotNull
  public SettingsFragment createFragment() {
    return new SettingsFragment();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void clearViewCache() {
    HashMap hashMap = this.viewCache;
    if (hashMap != null) {
      hashMap.clear();
    }
  }

  @Override
  public View findCachedView(int i) {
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

  public static final class SettingsFragment extends BaseSettingActivity.BasePreferenceFragment {
    private final Lazy categoryCheckBoxColor;
    
    private final Lazy categoryHighColor;
    
    private final Lazy categoryToolbar;
    
    private final Lazy keyCheckedWithLine;
    
    private final Lazy keyHighWithBold;
    
    private final Lazy keyHighlighterColor;
    
    private final Lazy showCameraInToolbar;
    
    private final Lazy showCheckBoxInToolbar;
    
    private final Lazy showInnerLinkToolbar;
    
    private final Lazy showTimeInToolbar;
    
    private final Lazy showVoiceInToolbar;
    
    private final CompoundButtonListener checkListener;
    
    private HashMap viewCache;
    
    public SettingsFragment() {
      this.showCheckBoxInToolbar = LazyKt.lazy(new ShowCheckBoxSwitchProvider());
      this.showCameraInToolbar = LazyKt.lazy(new ShowCameraSwitchProvider());
      this.showInnerLinkToolbar = LazyKt.lazy(new ShowInnerLinkSwitchProvider());
      this.showVoiceInToolbar = LazyKt.lazy(new ShowVoiceSwitchProvider());
      this.showTimeInToolbar = LazyKt.lazy(new ShowTimeSwitchProvider());
      this.keyHighWithBold = LazyKt.lazy(new KeyHighWithBoldProvider());
      this.keyCheckedWithLine = LazyKt.lazy(new KeyCheckedWithLineProvider());
      this.categoryToolbar = LazyKt.lazy(new CategoryToolbarProvider());
      this.categoryHighColor = LazyKt.lazy(new CategoryHighColorProvider());
      this.categoryCheckBoxColor = LazyKt.lazy(new CategoryCheckBoxColorProvider());
      this.keyHighlighterColor = LazyKt.lazy(new KeyHighlighterColorProvider());
      this.checkListener = new CompoundButtonListener() {
        @Override
        public boolean onCheckedChanged(@Nullable CompoundButton button, boolean checked) {
          if (ProManager.Companion.getInstance().isPro()) {
            Intent intent = new Intent(BroadcastActions.Companion.getToolbarChangedAction());
            LocalBroadcastManager.getInstance(App.Companion.instance()).sendBroadcast(intent);
            return true;
          }
          RecyclerView view = SettingsFragment.this.getListView();
          Intrinsics.checkNotNullExpressionValue(view, "listView");
          PayActivity.Companion.start(view.getContext(), 2);
          return false;
        }
      };
    }
    
    private final void restartToMain() {
      getHandler().postDelayed(new Runnable() {
        @Override
        public final void run() {
          Intent intent = new Intent(SettingsFragment.this.requireContext(), MainActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          SettingsFragment.this.startActivity(intent);
          ThinkApp.INSTANCE.exit();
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
    public void clearViewCache() {
      HashMap hashMap = this.viewCache;
      if (hashMap != null) {
        hashMap.clear();
      }
    }
    
    @Override
    public View findCachedView(int i) {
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
      getShowCameraInToolbar().setOnCheckedChangeListener(checkListener);
      getShowCheckBoxInToolbar().setOnCheckedChangeListener(checkListener);
      getShowInnerLinkToolbar().setOnCheckedChangeListener(checkListener);
      getShowVoiceInToolbar().setOnCheckedChangeListener(checkListener);
      getShowTimeInToolbar().setOnCheckedChangeListener(checkListener);
      getKeyCheckedWithLine().setOnCheckedChangeListener(new CompoundButtonListener() {
        @Override
        public boolean onCheckedChanged(@Nullable CompoundButton button, boolean checked) {
          if (ProManager.Companion.getInstance().isPro()) {
            SettingsFragment.this.getHandler().postDelayed(ExitAppRunnable.INSTANCE, 300L);
            return true;
          }
          RecyclerView view = SettingsFragment.this.getListView();
          Intrinsics.checkNotNullExpressionValue(view, "listView");
          PayActivity.Companion.start(view.getContext(), 2);
          return false;
        }
      });
      getKeyHighWithBold().setOnCheckedChangeListener(new CompoundButtonListener() {
        @Override
        public boolean onCheckedChanged(@Nullable CompoundButton button, boolean checked) {
          if (ProManager.Companion.getInstance().isPro()) {
            SettingsFragment.this.getHandler().postDelayed(ExitAppRunnable2.INSTANCE, 300L);
            return true;
          }
          RecyclerView view = SettingsFragment.this.getListView();
          Intrinsics.checkNotNullExpressionValue(view, "listView");
          PayActivity.Companion.start(view.getContext(), 2);
          return false;
        }
      });
      getKeyHighlighterColor().setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
          boolean accepted;
          if (ProManager.Companion.getInstance().isPro()) {
            SettingsFragment.callRestartToMain(SettingsFragment.this);
            accepted = true;
          } else {
            RecyclerView view = SettingsFragment.this.getListView();
            Intrinsics.checkNotNullExpressionValue(view, "listView");
            PayActivity.Companion.start(view.getContext(), 2);
            accepted = false;
          }
          return accepted;
        }
      });
      getShowTimeInToolbar().setChangedCallback(new SwitchChangedCallback() {
        @Override
        public void onChanged() {
          SettingsFragment.this.getHandler().post(new Runnable() {
            @Override
            public final void run() {
              SettingsFragment.callRefreshCategories(SettingsFragment.this);
            }
          });
        }
      });
      if (Build.VERSION.SDK_INT < 24) {
        getShowVoiceInToolbar().setVisible(false);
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
      clearViewCache();
    }

    private final class ShowCheckBoxSwitchProvider extends Lambda<XSwitchUI> implements Function0<XSwitchUI> {
      ShowCheckBoxSwitchProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showCheckBoxInToolbar");
        Intrinsics.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class ShowCameraSwitchProvider extends Lambda<XSwitchUI> implements Function0<XSwitchUI> {
      ShowCameraSwitchProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showCameraInToolbar");
        Intrinsics.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class ShowInnerLinkSwitchProvider extends Lambda<XSwitchUI> implements Function0<XSwitchUI> {
      ShowInnerLinkSwitchProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showInnerLinkToolbar");
        Intrinsics.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class ShowVoiceSwitchProvider extends Lambda<XSwitchUI> implements Function0<XSwitchUI> {
      ShowVoiceSwitchProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showVoiceInToolbar");
        Intrinsics.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class ShowTimeSwitchProvider extends Lambda<XSwitchUI> implements Function0<XSwitchUI> {
      ShowTimeSwitchProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("showTimeInToolbar");
        Intrinsics.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class KeyHighWithBoldProvider extends Lambda<XSwitchUI> implements Function0<XSwitchUI> {
      KeyHighWithBoldProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("keyHighWithBold");
        Intrinsics.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class KeyCheckedWithLineProvider extends Lambda<XSwitchUI> implements Function0<XSwitchUI> {
      KeyCheckedWithLineProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XSwitchUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("keyCheckedWithLine");
        Intrinsics.checkNotNull(preference);
        return (XSwitchUI) preference;
      }
    }

    private final class CategoryToolbarProvider extends Lambda<XCategoryUI> implements Function0<XCategoryUI> {
      CategoryToolbarProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XCategoryUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("categoryToolbar");
        Intrinsics.checkNotNull(preference);
        return (XCategoryUI) preference;
      }
    }

    private final class CategoryHighColorProvider extends Lambda<XCategoryUI> implements Function0<XCategoryUI> {
      CategoryHighColorProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XCategoryUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("categoryHighColor");
        Intrinsics.checkNotNull(preference);
        return (XCategoryUI) preference;
      }
    }

    private final class CategoryCheckBoxColorProvider extends Lambda<XCategoryUI> implements Function0<XCategoryUI> {
      CategoryCheckBoxColorProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XCategoryUI invoke() {
        Preference preference = SettingsFragment.this.findPreference("categoryCheckBoxColor");
        Intrinsics.checkNotNull(preference);
        return (XCategoryUI) preference;
      }
    }

    private final class KeyHighlighterColorProvider extends Lambda<XPreferenceListUI> implements Function0<XPreferenceListUI> {
      KeyHighlighterColorProvider() {
        super(0);
      }

      @Override
      @NotNull
      public final XPreferenceListUI invoke() {
        Preference preference = SettingsFragment.this.findPreference(SettingKeys.Companion.getHighlighterColorKey());
        Intrinsics.checkNotNull(preference);
        return (XPreferenceListUI) preference;
      }
    }
  }
  
  public static final class InputLayoutLauncher {
    private InputLayoutLauncher() {
    }
    
    public final void start(@NotNull Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      context.startActivity(new Intent(context, SettingInputLayoutActivity.class));
    }
  }
}
