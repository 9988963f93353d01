/*
 * Runs a replacement home screen with a clock, an app grid and a row of shortcut buttons, and
 * walks the user through granting usage access, notification access, overlay and device-admin
 * rights. Settings live in a context menu on the clock. Most entries stay hidden until a password
 * dialog reports back through messageHandler, and hideMenuItems hides them again whenever the menu
 * is rebuilt or closed. When the privacy policy is enabled, its dialog must be accepted before the
 * permission flow starts; acceptance is stored as the "FirstRun" flag. Missing rights are
 * requested either directly on every resume or through an ongoing notification whose broadcast
 * reopens the permission dialog and relaunches the app.
 */
package com.fennenix.antiporn.noroot;

import app.applist.AppItem;
import app.applist2.AppListUtils;
import app.core.AppSettings;
import app.core.PasswordDialog;
import app.core.PasswordHasher;
import ui.LauncherAppAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AnalogClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fennenix.antiporn.noroot.wifi.WifiActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Tiny overlay window attached by addOverlayView. It stays null until attached, which stops it
	 * being added twice and tells onDestroy whether there is a window to remove.
	 */
	private View overlayView;

    private ImageButton wifiButton, cameraButton, phoneButton;

    private ImageButton homeButton, browserButton,antipornButton;

	/**
	 * Anchor view for the settings context menu: onCreate registers it, and messageHandler opens
	 * the menu on it after a password result.
	 */
	public static AnalogClock clock;

	/**
	 * Set to this near the end of onCreate; the handler, the insets listener and the menu code
	 * read it, so they assume onCreate has run.
	 */
	protected Activity currentActivity;

	private String password = "";

	/**
	 * Replaced by a new instance on each showPasswordDialog call; the handler dismisses whichever
	 * instance is current.
	 */
	private PasswordDialog passwordDialog;

	private MyBroadcastReceiver closeDialogReceiver;

	private PermissionRequestReceiver permissionReceiver;

	public static LauncherAppAdapter appAdapter;

	/**
	 * Recreated empty in each onCreate; onResume reloads apps when it is still empty and the clock
	 * is GONE.
	 */
	public static ArrayList<AppItem> apps;

	public static GridView appGrid;

	/**
	 * The clock's context menu, captured in onCreateContextMenu. It is null until the menu is
	 * first built, so showMenuItems and hideMenuItems check it first.
	 */
	private Menu optionsMenu;

	/**
	 * Dispatches password-dialog results by msg.what. On 2 the menu opens with the protected items
	 * hidden. On 3 it opens with them shown. On 4 an error toast appears and a fresh dialog is
	 * shown so the user can retry. On 5 a toast is shown and the menu opens with the items
	 * revealed.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				String name = (String) msg.obj;
				// no handler object is set for this message
				throw new NullPointerException();
			} else if (msg.what == 1) {
				// no handler object is set for this message
				throw new NullPointerException();
			} else if (msg.what == 2) {
				passwordDialog.dismiss();
				passwordDialog.progressBar.setVisibility(View.INVISIBLE);
				// Hiding before opening also covers the very first open, when optionsMenu is still
				// null and the call does nothing.
				hideMenuItems();

				currentActivity.openContextMenu(clock);
			} else if (msg.what == 3) {
				passwordDialog.dismiss();

				currentActivity.openContextMenu(clock);
				// This must follow openContextMenu: building the menu inside that call runs
				// onCreateContextMenu, which hides the protected items again.
				showMenuItems();
			} else if (msg.what == 4) {
				passwordDialog.dismiss();

				Toast.makeText(MainActivity.this, R.string.pass_error,
						Toast.LENGTH_SHORT).show();
				// A new non-cancelable dialog replaces the dismissed one, so a wrong password
				// leaves the user at the prompt.
				showPasswordDialog();
			} else if (msg.what == 5) {
				passwordDialog.dismiss();

				Toast.makeText(MainActivity.this, R.string.general_password, Toast.LENGTH_SHORT).show();

				currentActivity.openContextMenu(clock);
				showMenuItems();
			}
		}
	};

	private void hideUnsupportedButtons() {
		// Hides the camera button when the device reports any phone type other than none, and
		// hides the phone button otherwise.
		ImageButton ib = hasPhoneService(this) ? cameraButton : phoneButton;
		
		ib.setVisibility(View.GONE);
	}

	/**
	 * GSM, CDMA and SIP phone types all count as phone support; only PHONE_TYPE_NONE returns
	 * false.
	 */
	public static boolean hasPhoneService(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
	
		int type = telephony.getPhoneType();
		boolean phoneSupport = type != TelephonyManager.PHONE_TYPE_NONE;
		
		return phoneSupport;
	}

	/**
	 * Asks which activity would handle a plain HOME intent under MATCH_DEFAULT_ONLY. Any
	 * exception, such as a null resolveInfo, turns into the empty-string result.
	 */
	private static String getHomePackageName() {
		try {
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);

			final ResolveInfo resolveInfo = MyApplication.getAppContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			
			return resolveInfo.activityInfo.packageName;
		} catch (final Exception ex) {
			return "";
		}
	}

	/**
	 * True only when the package resolved for HOME equals this app's own package name.
	 */
	public static boolean isDefaultHome() {
		if (MyApplication.getAppContext().getPackageName().equals(getHomePackageName())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The dialog is not cancelable, so Back cannot dismiss it; its outcome arrives as a message on
	 * messageHandler.
	 */
	private void showPasswordDialog() {
		passwordDialog = new PasswordDialog(this, false, messageHandler);
		passwordDialog.setCancelable(false);
		passwordDialog.show();
	}

	/**
	 * Does nothing while the privacy policy is enabled and not yet accepted. Each missing right
	 * starts its own settings screen, so one call can stack several screens. The user then comes
	 * back through them one at a time, and each return triggers onResume and this check again.
	 */
	private void requestSpecialPermissions() {
		if (AppSettings.privacyPolicyEnabled && isFirstRun()) {
			return;
		}
		
		if (!StatusBarService.hasUsageStatsPermission()) {
			Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			
			startActivity(intent);
		}

		if (!isNotificationListenerEnabled()) {
			openNotificationAccessSettings();
		}

		if (!canDrawOverlays()) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:"+getPackageName()));

			// The request code must match the one tested in onActivityResult; that is what
			// attaches the overlay on return.
			startActivityForResult(intent, 9876);
		}
		
		if (AppSettings.deviceAdminEnabled && !isDeviceAdminActive()) {
			requestDeviceAdmin();
		}
	}

	/**
	 * Returns early when all four rights are held. Otherwise it lists the missing ones, numbered
	 * in a fixed order. For example, with notification and overlay access missing, the first check
	 * sets i to 1 and the overlay line uses i + 1, giving "1) ...\n2) ...".
	 */
	private void showPermissionDialog() {
		if (AppSettings.privacyPolicyEnabled && isFirstRun()) {
			return;
		}

		if (isNotificationListenerEnabled() && StatusBarService.hasUsageStatsPermission() && isDeviceAdminActive() && canDrawOverlays()) {
			return;
		}

		//notificationListen-->通知；usageStats-->软件开启过程；display--->显示在其它应用上面；Admin-->设备管理器
		int i = 0;
        String message = "";
		if (!isNotificationListenerEnabled()) {
			i = 1;
			message = i + ") " + getString(R.string.request_permissions_notification_access) + "\n";
		}
		if (!StatusBarService.hasUsageStatsPermission()) {
			i++;
			message = message + i + ") " + getString(R.string.request_permissions_usage_access) + "\n";
		}
		if (!isDeviceAdminActive()) {
			i++;
			message = message + i + ") " + getString(R.string.request_permissions_activate_device_admin_app) + "\n";
		}
		if (!canDrawOverlays()) {
			// The last entry prints i + 1 without storing it, because no later entry needs the
			// counter.
			message = message + (i + 1) + ") " + getString(R.string.request_permissions_display_over_other_apps) + "\n";
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.request_permissions_title);
		adb.setMessage(message);
		adb.setNegativeButton(R.string.request_permission_Cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining falls back to the ongoing notification, so the request stays
						// reachable from the shade.
						showPermissionNotification();
					}
				});
		adb.setPositiveButton(R.string.request_permissions_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The status bar service is paused and suppressed before system settings
						// screens open; onResume unpauses it when the activity returns.
						StatusBarService.setPaused(true);
						StatusBarService.suppressed = true;
						requestSpecialPermissions();
					}
				});
		adb.show();
	}

	/**
	 * Temporarily enables FakeLauncherActivity so it is among the HOME candidates when the intent
	 * is sent, then resets it to its manifest default. DONT_KILL_APP keeps this process alive
	 * across both component-state changes, and FLAG_ACTIVITY_NEW_TASK is required because the
	 * context need not be an Activity.
	 */
	public static void launchHomeScreen(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, FakeLauncherActivity.class);
		//能够链接到上面这个界面的指令就是主页面指令
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(homeIntent);
		
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}

	/**
	 * The callback receives a Message whose obj is the new password only when both fields matched.
	 * Otherwise obj is null and nothing is saved.
	 */
	private void showCreatePasswordDialog() {
		final CreatePasswordDialog cpd = new CreatePasswordDialog(this, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (message.obj != null) {
					savePassword((String)message.obj);
				}
				return false;
			}
		});
		cpd.setCancelable(false);
		cpd.show();
	}

	/**
	 * A non-empty password is stored as the MD5 hex digest under "password", using a synchronous
	 * commit whose result picks the toast. An empty value is stored as-is and reported as removed,
	 * which checkPasswordAndOpen later reads as "no password set".
	 */
	private void savePassword(String newPassword) {
		Resources res = getResources();
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		String toastText = "";
		String md5Password = PasswordHasher.md5Hex(newPassword);
		if (newPassword.length() > 0) {
			edit.putString("password", md5Password);
			if (!edit.commit()) {
				toastText = res.getString(R.string.passerror);
			} else {
				toastText = res.getString(R.string.passdefined);
				// Sets the activity window to keep the keyboard hidden once the create dialog,
				// which forces it visible on its own window, is gone.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		} else {
			edit.putString("password", newPassword);
			edit.commit();
			toastText = res.getString(R.string.passremoved);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		Toast.makeText(MainActivity.this, toastText, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reveals every item, with two exceptions that mirror hideMenuItems. The brightness entry
	 * stays as it is when brightnessEnabled is set, and the privacy entry stays as it is when
	 * privacyPolicyEnabled is off.
	 */
	private void showMenuItems() {
		if (optionsMenu != null) {
			for (int i = 0; i < optionsMenu.size(); i++) {
                if (AppSettings.brightnessEnabled && optionsMenu.getItem(i).getItemId() == R.id.action_set_bright)
                    continue;
                if (!AppSettings.privacyPolicyEnabled && optionsMenu.getItem(i).getItemId() == R.id.action_privacy_policy)
                    continue;
                optionsMenu.getItem(i).setVisible(true);
            }
		}
	}

	/**
	 * Declining closes the activity only on first run; opened later from the menu, declining just
	 * dismisses the dialog.
	 */
	private void showPrivacyPolicy() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("隐私政策");
		adb.setMessage("示例开发团队重视您的隐私。为了给您提供更准确、更有个性化的服务，您在使用我们的服务时，我们可能会收集和使用您的信息。我们希望通过本《隐私政策》向您说明在您使用我们的服务时，我们如何收集、使用、储存和分享这些信息，以及我们为您提供的访问、更新、控制和保护这些信息的方式。\n\n您使用或继续使用我们的服务，都表示您同意我们按照本《隐私政策》收集、使用、储存和分享您的信息。\n\n如您对本《隐私政策》或与本《隐私政策》相关的事宜有任何问题，请通过发送电子邮件至support@mail.example与我们联系。\n\n一、我们收集的信息\n我们提供服务时，可能会收集、储存和使用下列与您有关的信息。如果您不提供相关信息，可能无法注册成为我们的用户、享受我们提供的某些服务，或者即便我们可以继续向您提供一些服务，也无法达到该服务拟达到的效果。 \n\n1.您提供的信息\n1）您在注册激活我们的软件时，向我们提供的相关个人信息，例如电话号码等；\n2）您通过我们的服务进行相关业务操作时，以及您使用我们的服务时所储存的信息。\n\n2.我们获取的您的信息\n您使用我们服务时，系统可能会通过一定方式自动采集技术信息，包括：\n1) 安装应用列表(获取已安装的应用): 用途：设置APP程序白名单时，需要列出设备中已安装的应用列表提供选择，以便对特定APP进行监督。\n2）设备或软件信息，例如您的移动设备、网页浏览器或您用于接入我们的服务的其他程序所提供的配置信息、您的IP地址和您的移动设备所用的版本和设备识别码；\n\n3.第三方向您收集的信息及推送\n1）第三方广告服务提供商收集相关信息\n我们可能会与第三方服务提供商合作，接入第三方服务（例如投放广告、链接或者其它形式的推广内容）。我们不会将您提供我们或者我们收集的您的个人信息与第三方服务商共享，也不会代表第三方服务商为其收集您的个人信息。第三方服务商可能有自己的隐私政策，其不受本《隐私政策》的约束。第三方服务商可能会根据其自己的隐私政策收集为您提供服务所需的个人信息（包括但不限于使用证书允许程序请求验证、访问账户列表，如Gmail账户等）。我们将尽商业上合理的努力要求第三方服务商在处理您的个人信息时遵守相关法律法规，尽力要求其采取相关的保密和安全措施，但我们无法保证其一定会按照我们的要求采取相应措施。\n2）SDK向您收集的信息及推送\n本产品内置浏览器访问特定网站时有可能为您提供基于位置的服务时，可能会基于您对系统定位的授权及设定，收取您的位置信息及设备信息并提供给系统。同时根据需要可能也会包含您另行填写的注册账号、昵称、等个人信息。另外可能要求用户使用定向推送功能。如果您拒绝此类信息收集及使用，您需要在设备系统中进行设置或关闭提供服务的软件，本产品无法通过自动或手动设置关闭相关服务。\n\n\n二、我们如何使用您的信息\n我们可能将在向您提供服务的过程之中所收集的信息用作下列用途：\n\n1.向您提供服务；\n2.在我们提供服务时，用于身份验证、客户服务、安全防范、诈骗监测、存档和备份用途，确保我们向您提供的产品和服务的安全性；\n3.帮助我们设计新服务，改善我们现有服务；\n4.软件认证或管理软件升级；\n5.让您参与有关我们产品和服务的调查。\n针对某些特定服务的特定隐私政策将更具体地说明我们在该等服务中如何使用您的信息。\n\n三、如何访问和控制您的信息\n我们将尽量采取适当的技术手段，保证您可以访问、更新和更正您的注册信息或使用我们的服务时提供的其他个人信息。在访问、更新、更正和删除您的个人信息时，我们可能会要求您进行身份验证，以保障您的账户安全。\n\n四、我们如何分享您的信息\n除以下情形外，未经您同意，我们以及我们的关联公司不会与任何第三方分享您的个人信息：\n1.向您提供我们的服务；\n2.实现“我们如何使用您的信息”部分所述目的；\n3.履行我们在本《隐私政策》中的义务和行使我们的权利；\n4.理解、维护和改善我们的服务。\n如我们或我们的关联公司与任何第三方分享您的个人信息，我们将努力确保该等第三方在使用您的个人信息时遵守本《隐私政策》及我们要求其遵守的其他适当的保密和安全措施。\n5.我们或我们的关联公司还可能为以下需要保留、保存或披露您的个人信息：\n1）遵守适用的法律法规；\t\n2）遵守法院命令或其他法律程序的规定；\n3）遵守相关政府机关的要求；\n4）我们认为为遵守适用的法律法规、维护社会公共利益，或保护我们、我们的客户、其他用户或雇员的人身和财产安全或合法权益所合理必需的。\n\n五、我们如何保留、储存和保护您的信息\n1.我们仅在本《隐私政策》所述目的所必需期间和法律法规要求的时限内保留您的个人信息。\n2.我们使用各种安全技术和程序，以防信息的丢失、不当使用、未经授权阅览或披露。例如，在某些服务中，我们将利用加密技术（例如SSL）来保护您向我们提供的个人信息。但请您谅解，由于技术的限制以及风险防范的局限，即便我们已经尽量加强安全措施，也无法始终保证信息百分之百的安全。您需要了解，您接入我们的服务所用的系统和通讯网络，有可能因我们可控范围外的情况而发生问题。\n3.您同意您的敏感个人信息按本《隐私政策》所述的目的和方式来处理。\n\n六、本《隐私政策》的适用范围\n除某些特定服务外，我们所有的服务均适用本《隐私政策》。这些特定服务将适用特定的隐私政策。该特定服务的隐私政策构成本《隐私政策》的一部分。如任何特定服务的隐私政策与本《隐私政策》有不一致之处，则适用特定服务的隐私政策。\n\n七、本《隐私政策》的修改\n我们可能随时修改本《隐私政策》的条款，该等修改构成本《隐私政策》的一部分。如该等修改造成您在本《隐私政策》下权利的实质减少，我们将在修改生效前通过在主页上显著位置提示或向您发送电子邮件或以其他方式通知您，在该种情况下，若您继续使用我们的服务，即表示同意受经修订的本《隐私政策》的约束。\n");
		adb.setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isFirstRun()) {
					finish();
				}
			}
		});
		adb.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is committed before the permission flow starts, because
				// requestSpecialPermissions and showPermissionDialog both return early while
				// isFirstRun is still true.
				SharedPreferences pre = getSharedPreferences("share", MODE_PRIVATE);
				SharedPreferences.Editor edit = pre.edit();
				edit.putBoolean("FirstRun", false);
				edit.commit();
				if (AppSettings.notificationPermissionMode) {
					showPermissionDialog();
				} else {
					requestSpecialPermissions();
				}
			}
		});
		adb.show();
	}

	private void showPrivacyPolicyOnFirstRun() {
		SharedPreferences share;
		share = getSharedPreferences("share", MODE_PRIVATE);
		// An absent key counts as first run, so the policy shows until it is accepted.
		if (share.getBoolean("FirstRun", true)) {
			showPrivacyPolicy();
		}
	}

	/**
	 * Starts the first HOME activity, in PackageManager's order, whose package is not this app's.
	 * If every candidate belongs to this app, nothing happens.
	 */
	private void showDesktop() {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_HOME);
		final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		for (int i = 0; i < list.size(); i++) {
			final ResolveInfo info = list.get(i);
			final String pkgName = info.activityInfo.packageName;
			if (!pkgName.equals("com.fennenix.antiporn.noroot")) {
				final String className = info.activityInfo.name;
				final ComponentName componentName = new ComponentName(pkgName, className);
				final Intent it = new Intent();
				it.setComponent(componentName);
				MainActivity.this.startActivity(it);
			    break;
            }
        }
     }

	/**
	 * ACTION_DELETE with a package: URI opens the system's uninstall confirmation for this app.
	 */
	private void uninstallSelf() {
		//请求删除自己
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
		uninstallIntent.setData(Uri.parse("package:" + MyApplication.getAppContext().getPackageName()));
		startActivity(uninstallIntent);
	}

	/**
	 * The service is paused before the system admin screen opens. Request code 1 is not matched in
	 * onActivityResult, so the outcome is picked up by the checks on the next resume.
	 */
	private void requestDeviceAdmin() {
		ComponentName compName = new ComponentName(MainActivity.this, AdminManageReceiver.class);
		StatusBarService.suppressed = true;
		StatusBarService.setPaused(true);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,"activity device");
		startActivityForResult(intent, 1);
	}

	/**
	 * Before API 23 the overlay right is granted at install time, so it is reported as held.
	 */
	private boolean canDrawOverlays() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(this);
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the overlay request is handled, and the right is checked again because the user may
		// return without granting it.
		if (requestCode == 9876) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
				addOverlayView();
			}
		}
	}

	/**
	 * With no stored password, or an empty one, the user creates one; otherwise they must enter
	 * it.
	 */
	private void checkPasswordAndOpen(String string, String string2) {
		String password = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("password", "");
		if (password.length() == 0) {
			showCreatePasswordDialog();
		} else {
			showPasswordDialog();
		}
	}

	/**
	 * Launcher buttons: the antiporn and home buttons act and return at once. The phone, browser,
	 * Wi-Fi and camera cases each build an intent and fall through to the shared startActivity.
	 * Unknown view ids return without doing anything.
	 */
	@Override
	public void onClick(View v) {
		ComponentName cn;
		Intent intent;

		switch (v.getId()) {
			case R.id.button_antiporn:
			// Opens another package's main activity by explicit component rather than an in-app
			// screen.
			cn = new ComponentName("com.fennenix.antiporn", "com.fennenix.antiporn.MainActivity");
			intent = new Intent();
			intent.setComponent(cn);
			startActivity(intent);
			return;

			case R.id.button_home:
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String re = sp.getString("r", "r");
			String to = sp.getString("a", "a");
			// The home button always goes through the password gate, which in turn unlocks the
			// clock menu.
			checkPasswordAndOpen(re, to);
			return;
			
			case R.id.button_phone:
			intent = new Intent("android.intent.action.DIAL");
			break;

			case R.id.button_browser:
			intent = new Intent(this, BrowserActivity.class);
			break;

			case R.id.button_wifi:
			// With the in-app Wi-Fi screen disabled, the system Wi-Fi settings open instead, with
			// the service paused first as for other system screens.
			if (AppSettings.wifiEnabled) {
				intent = new Intent(this, WifiActivity.class);
			} else {
				StatusBarService.suppressed = true;
				StatusBarService.setPaused(true);
				intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			}
			break;

			case R.id.button_camera:			
			intent = new Intent();
			intent.setAction("android.media.action.STILL_IMAGE_CAMERA");
			break;
		
			default:
			return;
		}

		startActivity(intent);
	}

	/**
	 * Handles the clock's context menu. Every matched item returns true, and anything else goes to
	 * the superclass handler.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;

		switch (menuItem.getItemId()) {
			case R.id.action_privacy_policy:
			showPrivacyPolicy();
			return true;

			case R.id.action_set_password:
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext());
			String pass1 = preferences.getString("password", "");
			// A new password can only be set from here once one already exists; the first one is
			// created through the home button.
			if (pass1.length() == 0) {
				Toast.makeText(this, "软件尚未注册，不能设置密码", Toast.LENGTH_LONG).show();
			} else {
				showCreatePasswordDialog();
			}
			return true;

			case R.id.action_set_whitelist:

			intent = new Intent(getApplicationContext(), DisplayActivity.class);
			startActivity(intent);
			return true;

			case R.id.action_set_keywords:
			intent = new Intent(getApplicationContext(), KeywordsActivity.class);
			startActivity(intent);
			return true;

			case R.id.action_add_apps:
			AppListUtils
					.showAppListDialog(currentActivity);
			return true;

			case R.id.action_set_bright:
			intent = new Intent();
			intent.setAction("android.intent.action.SHOW_BRIGHTNESS_DIALOG");
			// Tries a brightness-dialog action and falls back to the display settings if starting
			// it throws.
			try {
				startActivity(intent);
			} catch (Exception e) {
				startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
			}
			return true;

			case R.id.action_show_desktop:
			StatusBarService.setPaused(true);
			showDesktop();
			return true;

			case R.id.action_set_WIFI:
			if (AppSettings.wifiEnabled) {
				intent = new Intent(this, WifiActivity.class);
			} else {
				StatusBarService.suppressed = true;
				StatusBarService.setPaused(true);
				intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			}

			startActivity(intent);
			return true;

			case R.id.action_uninstall:
			StatusBarService.suppressed = true;
			StatusBarService.setPaused(true);

			// An active device admin app cannot be uninstalled, so the admin is removed before the
			// uninstall screen opens.
			removeDeviceAdmin();
			uninstallSelf();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	private void removeDeviceAdmin() {
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName compName = new ComponentName(MainActivity.this, AdminManageReceiver.class);
		dpm.removeActiveAdmin(compName);
	}

	/**
	 * Re-hides the protected items on close, so the next open stays locked until the password is
	 * entered again.
	 */
	@Override
	public void onContextMenuClosed(Menu menu) {
		hideMenuItems();
	}

	/**
	 * Sets up edge-to-edge drawing, the clock, the app grid and the buttons, then starts the
	 * service and registers the two receivers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From Lollipop the layout draws behind transparent bars; older versions use the
		// translucent status and navigation flags instead.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setNavigationBarColor(Color.TRANSPARENT);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_main);
		if (AppSettings.privacyPolicyEnabled) {
			showPrivacyPolicyOnFirstRun();
		}

		// This adds 15dp of bottom padding when no navigation bar is detected. It reads
		// currentActivity, which is assigned later in onCreate; insets arrive during layout, after
		// onCreate returns.
		setInsetsListener(this, new InsetsListener() {
			@Override
			public void onInsetsChanged(boolean insets, int navBarHeight) {
				if (!insets) {
					LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout1);
					ll.setPadding(0, 0, 0, AppListUtils.dpToPx(15.0F, currentActivity));
				}
			}
		});

		clock = (AnalogClock) findViewById(R.id.analogClock1);
		appGrid = (GridView) findViewById(R.id.gridView1);
		// The shared list is recreated empty before the grid is set up and filled.
		apps = new ArrayList<>();
		AppListUtils.setupGrid(this, appGrid, 116);
		AppListUtils.loadApps(this);

		browserButton = (ImageButton) findViewById(R.id.button_browser);
		browserButton.setOnClickListener(this);
		wifiButton = (ImageButton) findViewById(R.id.button_wifi);
		wifiButton.setOnClickListener(this);
		cameraButton = (ImageButton) findViewById(R.id.button_camera);
		cameraButton.setOnClickListener(this);
		phoneButton = (ImageButton) findViewById(R.id.button_phone);
		phoneButton.setOnClickListener(this);
		homeButton = (ImageButton) findViewById(R.id.button_home);
		homeButton.setOnClickListener(this);
        antipornButton = (ImageButton) findViewById(R.id.button_antiporn);
        antipornButton.setOnClickListener(this);

		hideUnsupportedButtons();

		// Called on every create; onResume later unpauses the service.
		startService(new Intent(this, StatusBarService.class));

		currentActivity = this;

		registerForContextMenu(clock);

		// Both receivers are kept in fields so that onDestroy can unregister them.
		closeDialogReceiver = new MyBroadcastReceiver();
		IntentFilter itFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(closeDialogReceiver, itFilter);

		permissionReceiver = new PermissionRequestReceiver();
		// Listens for the same action that the notification's PendingIntent broadcasts.
		IntentFilter permissionFilter = new IntentFilter("com.fennenix.antiporn.noroot.REQUESTPERMISSION");
		registerReceiver(permissionReceiver, permissionFilter);
	}

	/**
	 * The menu is rebuilt each time it opens, and the protected items are hidden straight away, so
	 * revealing them is always the handler's job after a password result.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.main, menu);
		hideMenuItems();
	}

	@Override
	protected void onDestroy() {
		if (closeDialogReceiver != null) {
			unregisterReceiver(closeDialogReceiver);
		}
		if (permissionReceiver != null) {
			unregisterReceiver(permissionReceiver);
		}
		// Id 1 matches the permission notification, so it is removed together with the activity.
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mgr.cancel(1);
		if (overlayView != null) {
			((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back keeps the launcher from being left with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Request permissions and attach view every time the app resumes
	@Override
	protected void onResume() {
		// In notification mode only the notification is posted or cleared; otherwise missing
		// rights open their settings screens directly.
		if (AppSettings.notificationPermissionMode ) {
			showPermissionNotification();
		} else {
			requestSpecialPermissions();
		}
		// Undoes the pause set before leaving for a system screen.
		StatusBarService.setPaused(false);
		if (canDrawOverlays()) {
			addOverlayView();
		}

		if (apps.size() == 0 && clock.getVisibility() == View.GONE) {
			AppListUtils.loadApps(this);
		}

		super.onResume();
	}

	/**
	 * Does nothing once attached. From O the TYPE_APPLICATION_OVERLAY type is used, and TYPE_PHONE
	 * before that. The not-focusable and not-touch-modal flags let touches and key input go to the
	 * windows beneath.
	 */
	private void addOverlayView() {
		if (overlayView == null) {
			// 5x5 non-focusable view at the top of the screen
			WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
			lp.gravity = Gravity.TOP;
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			lp.width = 5;
			lp.height = 5;
			lp.format = PixelFormat.TRANSPARENT;

			overlayView = new View(this);
			wm.addView(overlayView, lp);
		}
	}

	/**
	 * The secure setting holds flattened component names separated by colons, such as
	 * "com.example.one/.Listener:com.example.two/.Other". The method returns true as soon as any
	 * entry that parses belongs to this package; entries that do not parse are skipped.
	 */
	public boolean isNotificationListenerEnabled() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tries the standard action first. If no activity handles it, the explicit Settings component
	 * with a fragment extra is tried. If that also fails, a not-supported toast is shown and false
	 * is returned; true means one of the two screens was started.
	 */
	protected boolean openNotificationAccessSettings() {
		try {
			startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
			return true;
		} catch (ActivityNotFoundException e3) {
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity"));
				intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
				startActivity(intent);

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(
						this,
						R.string.not_supported,
						Toast.LENGTH_SHORT
				).show();
			}

			e3.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the platform's navigation_bar_height dimension. It returns 0 for a null context or
	 * when the resource id is not found.
	 */
	public static int getNavigationBarHeight(Context context) {
		if (context == null) {
			return 0;
		}
		int result = 0;
		Resources resources = context.getResources();
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (id > 0) {
			result = resources.getDimensionPixelSize(id);
		}
		return result;
	}


	/**
	 * From API 20, compares the window's bottom inset with the nav-bar dimension. For a height of
	 * 126, an inset of 126 reports (true, 126) and 0 reports (false, 0). A larger inset such as
	 * 800 skips the listener. The insets are passed on unconsumed, and below API 20 nothing is
	 * installed.
	 */
	public static void setInsetsListener(Activity activity, final InsetsListener listener) {
		if (activity == null) {
			return;
		}
		final int navigationBarHeight = getNavigationBarHeight(activity);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					boolean hasNavigationBar = false;
					int amount = 0;
					if (insets != null) {
						amount = insets.getSystemWindowInsetBottom();
						hasNavigationBar = amount == navigationBarHeight;
					}
					if (listener != null && amount <= navigationBarHeight) {
						listener.onInsetsChanged(hasNavigationBar, amount);
					}
					return insets;
				}
			});
		}
	}

	/**
	 * When the notification is tapped, this shows the permission dialog and re-sends this
	 * package's launch intent 50 ms later.
	 */
	private class PermissionRequestReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fennenix.antiporn.noroot.REQUESTPERMISSION")) {
				showPermissionDialog();
				MainActivity.this.restartAppDelayed(MainActivity.this.currentActivity, 50);
			}
		}
	}

	public static interface InsetsListener {
		public void onInsetsChanged(boolean hasNavigationBar, int navBarHeight);
	}

	/**
	 * The Handler is bound to the calling thread's looper. The launch intent is wrapped in an
	 * immutable PendingIntent and sent from there.
	 */
	private void restartAppDelayed(Context context, int delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				Intent in = getPackageManager().getLaunchIntentForPackage("com.fennenix.antiporn.noroot");
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_IMMUTABLE);
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}, delay);
	}

	/**
	 * When all four rights are held, this cancels notification 1 and returns. Otherwise it posts
	 * an ongoing, high-priority notification whose tap broadcasts the permission request.
	 * Reposting under the same id replaces the notification instead of adding a second one.
	 */
	private void showPermissionNotification() {
		if (isNotificationListenerEnabled() && StatusBarService.hasUsageStatsPermission() && isDeviceAdminActive() && canDrawOverlays()) {
			NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mgr.cancel(1);
			return;
		}
		int REQUESTCODE = 0;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, REQUESTCODE, new Intent("com.fennenix.antiporn.noroot.REQUESTPERMISSION"), PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(MainActivity.this);
		builder
				.setContentTitle(MainActivity.this.getString(R.string.request_permissions_title))
				.setContentText(MainActivity.this.getString(R.string.request_permissions_content))
				.setSmallIcon(R.drawable.ic_notification)
				.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
				.setPriority(Notification.PRIORITY_HIGH)
				.setOngoing(true)
				.setContentIntent(pendingIntent);
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From O a notification needs a channel; creating one with an existing id again does not
		// duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String notificationChannelId = "001";
			NotificationChannel channel = new NotificationChannel(
					notificationChannelId,
					"my_channel", NotificationManager.IMPORTANCE_DEFAULT
			);
			channel.enableLights(true);
			channel.setLightColor(Color.GREEN);
			channel.setShowBadge(true);
			mgr.createNotificationChannel(channel);
			builder.setChannelId(notificationChannelId);
		}
		mgr.notify(1, builder.build());
	}

	private boolean isDeviceAdminActive() {
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName compName = new ComponentName(MainActivity.this, AdminManageReceiver.class);
		return dpm.isAdminActive(compName);
	}

	/**
	 * Hides the six protected items, and applies the same brightness and privacy-policy rules as
	 * showMenuItems.
	 */
	private void hideMenuItems() {
		if (optionsMenu != null) {
			for (int i = 0; i < optionsMenu.size(); i++) {
				if (optionsMenu.getItem(i).getItemId() == R.id.action_set_password ||
						optionsMenu.getItem(i).getItemId() == R.id.action_set_whitelist ||
						optionsMenu.getItem(i).getItemId() == R.id.action_add_apps ||
						optionsMenu.getItem(i).getItemId() == R.id.action_show_desktop ||
						optionsMenu.getItem(i).getItemId() == R.id.action_set_keywords ||
						optionsMenu.getItem(i).getItemId() == R.id.action_uninstall) {
					optionsMenu.getItem(i).setVisible(false);
				}

				if (AppSettings.brightnessEnabled && optionsMenu.getItem(i).getItemId() == R.id.action_set_bright)
					optionsMenu.getItem(i).setVisible(false);
				if (!AppSettings.privacyPolicyEnabled && optionsMenu.getItem(i).getItemId() == R.id.action_privacy_policy)
					optionsMenu.getItem(i).setVisible(false);
			}
		}
	}

	/**
	 * Stays true until the privacy dialog's accept button commits false.
	 */
	private boolean isFirstRun() {
		SharedPreferences share = getSharedPreferences("share", MODE_PRIVATE);
		boolean isFirstRun = share.getBoolean("FirstRun", true);
		return isFirstRun;
	}

	/**
	 * Password entry with a confirmation field. An empty entry or a mismatch shows a toast and
	 * leaves the dialog open. A match puts the text in message.obj and dismisses the dialog. The
	 * callback runs on every click of the submit button, with obj null unless the password was
	 * accepted.
	 */
	public class CreatePasswordDialog extends Dialog implements
			android.view.View.OnClickListener {

		private final EditText passwordInput;

		private final EditText confirmInput;

		private final Handler.Callback callback;

		private Context context;

		public CreatePasswordDialog(Context context, Handler.Callback callback) {
			super(context);
			this.context = context;

			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.createpass_dialog, null);
			Button submitButton = (Button) layout.findViewById(R.id.createpass_ok);
			submitButton.setOnClickListener(this);

			this.callback = callback;
			passwordInput = (EditText) layout.findViewById(R.id.createpass_input);
			confirmInput = (EditText) layout.findViewById(R.id.createpass_input2);

			setContentView(layout);
			// Forces the keyboard up so typing can start at once; savePassword hides it again on
			// the activity window.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		@Override
		public void onClick(View v) {
			Message message = new Message();
			switch (v.getId()) {
			case R.id.createpass_ok:
				String password = passwordInput.getText().toString();
				String confirm = confirmInput.getText().toString();
				if (password.length() == 0) {
					Toast.makeText(context, R.string.password_empty, Toast.LENGTH_LONG).show();
				} else {
					if (password.equals(confirm)) {
						message.obj = passwordInput.getText().toString();
						dismiss();
					} else {
						Toast.makeText(context, R.string.password_not_same 	, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Runs even on rejected input, so callers must treat a null obj as "nothing to save".
			callback.handleMessage(message);
		}
	}
}
