/*
 * Turns a parsed voice command into infrared output for an air conditioner or a TV. start records
 * the caller's context in DeviceManager.baseContext, which every later send, toast and broadcast
 * uses, and starts this service only in demo mode. onHandleIntent unpacks the attribute map and
 * appliance, builds an IrController and routes by appliance type. The AC path rebuilds a
 * KKACManagerV2 from the controller's saved state string, applies the command, stores the new
 * state back with setAcId and emits the generated pattern. The static fields keep their values
 * between intents, so a request without a bundle reuses the previous map and appliance.
 */
package com.renvolor.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.hzy.tvmao.KKACManagerV2;
import com.hzy.tvmao.ir.ac.ACStateV2;
import com.renvolor.DeviceManager;
import com.renvolor.alarm.ACAlarmActivity;
import com.renvolor.data.Program;
import com.renvolor.device.DeviceACActivity;
import com.renvolor.hardware.IrController;

import java.util.HashMap;
import java.util.Map;

/**
 * As an IntentService it runs onHandleIntent on one worker thread, one intent at a time.
 */
public class VoiceActionService extends IntentService
{
	public VoiceActionService()
	{
		super("com.renvolor.service.VoiceActionService");
	}

	private static final String						TAG			= "VoiceActionService";
	/**
	 * Recreated by each handleAcCommand call and then filled by initAcManager.
	 */
	private static KKACManagerV2					acManager	= null;
	/**
	 * Power-toggle pattern that initAcManager precomputes for two device codes; it is null for
	 * every other code.
	 */
	private static int[]							irPattern	= null;
	/**
	 * Set by onHandleIntent. initAcManager reads this field, not the controller passed to
	 * handleAcCommand, so it must be set before an AC command is handled.
	 */
	private static IrController						controller	= null;
	private static VoiceActionService				instance	= new VoiceActionService();
	/**
	 * onBind returns this single binder to every client.
	 */
	private static LocalBinder						binder		= instance.new LocalBinder();
	private static Map<String, String>				attrMap		= null;
	private static Bundle							bundle		= new Bundle();
	private static Program							appliance	= new Program();

	public class LocalBinder extends Binder
	{
		public VoiceActionService getService()
		{
			return VoiceActionService.this;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.e(TAG, "onCreat");
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		Log.e(TAG, "onStart");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The caller's intent must carry a Bundle under "bundle" holding a ParamsHolder under
		// "map" and a Program under "dev". When the bundle is absent, the previous static values
		// are used.
		bundle = intent.getBundleExtra("bundle");
		if (bundle != null)
		{
			ParamsHolder holder = (ParamsHolder) bundle.getSerializable("map");
			attrMap = holder.getParams();
			appliance = (Program) bundle.getSerializable("dev");
		}
		// When appliance is null the controller is still built, but both type checks below skip.
		controller = new IrController(appliance);
		if (attrMap != null && controller != null)
		{
			if (appliance != null && appliance.getType().equalsIgnoreCase("AC"))
			{
				handleAcCommand(attrMap, controller);
				// After the AC command, whichever AC screen is stored as baseContext is refreshed
				// on its UI thread, because this method runs on the service's worker thread.
				if (DeviceManager.baseContext instanceof ACAlarmActivity)
				{
					final ACAlarmActivity alarmActivity = (ACAlarmActivity) DeviceManager.baseContext;
					alarmActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							alarmActivity.initListener();
						}
					});
				}
				else if (DeviceManager.baseContext instanceof DeviceACActivity)
				{
					final DeviceACActivity acActivity = (DeviceACActivity) DeviceManager.baseContext;
					acActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							acActivity.updateTimeText();
						}
					});
				}
			}
			else if (appliance != null && appliance.getType().equalsIgnoreCase("TV"))
			{
				handleTvKey(attrMap, controller);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.e(TAG, "onDestory");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.e(TAG, "onBind");
		return binder;
	}

	/**
	 * Outside demo mode the call does nothing; otherwise the caller's extras are copied onto a new
	 * explicit intent for this service.
	 */
	public static void start(Context context, Intent intent)
	{
		if (DeviceManager.demoMode)
		{
			DeviceManager.baseContext = context;
			Intent service = new Intent(context, VoiceActionService.class);
			if (intent != null)
				service.putExtras(intent);
			context.startService(service);
		}
	}

	/**
	 * Collects every ASCII digit (codes 48 to 57, '0' to '9') in order and reads them as one
	 * number, defaulting to 1 when there is none. Examples: "+3" gives 3, "1a2" gives 12, "up"
	 * gives 1. More digits than an int holds make Integer.valueOf throw.
	 */
	private static int parseNumber(String digit)
	{
		int number = 1;
		digit = digit.trim();
		String digitNumber = "";
		if (digit != null && !"".equals(digit))
		{
			for (int i = 0; i < digit.length(); i++)
			{
				if (digit.charAt(i) >= 48 && digit.charAt(i) <= 57)
					digitNumber += digit.charAt(i);
			}
		}
		if (digitNumber.equals("") == false)
			number = Integer.valueOf(digitNumber);
		return number;
	}

	/**
	 * Maps the Chinese word in "attr" to a key name. Power goes through sendPowerKey, and home,
	 * menu, back, OK, arrows and mute go through sendKeyPress. Channel and volume also read
	 * attrValue and attrType, and a missing attr shows a toast instead.
	 */
	public static void handleTvKey(Map<String, String> param,
			IrController controller)
	{
		if (param.get("attr") != null)
		{
			String attr = param.get("attr");
			if (attr.equals("开关"))
			{
				controller.sendPowerKey(DeviceManager.baseContext, "POWER");
			}
			else if (attr.equals("主页"))
			{
				controller.sendKeyPress(DeviceManager.baseContext, "HOME");
			}
			else if (attr.equals("菜单"))
			{
				controller.sendKeyPress(DeviceManager.baseContext, "MENU");
			}
			else if (attr.equals("返回"))
			{
				controller.sendKeyPress(DeviceManager.baseContext, "RETURN");
			}
			else if (attr.equals("确定"))
			{
				controller.sendKeyPress(DeviceManager.baseContext, "OK");
			}
			else if (attr.equals("左"))
			{
				controller.sendKeyPress(DeviceManager.baseContext, "LEFT");
			}
			else if (attr.equals("右"))
			{
				controller.sendKeyPress(DeviceManager.baseContext, "RIGHT");
			}
			else if (attr.equals("上"))
			{
				controller.sendKeyPress(DeviceManager.baseContext, "UP");
			}
			else if (attr.equals("下"))
			{
				controller.sendKeyPress(DeviceManager.baseContext, "DOWN");
			}
			else if (attr.equals("静音"))
			{
				controller.sendKeyPress(DeviceManager.baseContext, "MUTE");
			}
			else if (attr.equals("频道"))
			{
				// With attrType Integer each character of the value is sent as its own key, so
				// "125" sends 1, 2 and 5 back to back.
				if (param.get("attrValue") != null)
				{
					if (param.get("attrType").equalsIgnoreCase("Integer"))
					{
						char[] keys = param.get("attrValue").toCharArray();
						for (int i = 0; i < keys.length; i++)
						{
							controller.sendKeyPress(DeviceManager.baseContext,
									String.valueOf(keys[i]));
						}
					}
					else if (param.get("attrType").equalsIgnoreCase(
							"Object(digital)"))
					{
						// For relative steps the count comes from parseNumber and the direction
						// from a '+' or '-' anywhere in the value. For example, "+3" sends CH+
						// three times 200 ms apart on a separate thread, and a value with neither
						// sign sends nothing.
						int n = parseNumber(param.get("attrValue"));
						if (param.get("attrValue").contains("+"))
						{
							instance.new KeyRepeater().setKey("CH+")
									.setController(controller).setCount(n)
									.setDelay(200).start();
						}
						else if (param.get("attrValue").contains("-"))
						{
							instance.new KeyRepeater().setKey("CH-")
									.setController(controller).setCount(n)
									.setDelay(200).start();
						}
					}
				}
			}
			else if (attr.equals("音量"))
			{
				// Volume accepts only the relative form and follows the same count and sign rules
				// as channel.
				if (param.get("attrValue") != null
						&& param.get("attrType").equalsIgnoreCase(
								"Object(digital)"))
				{
					int n = parseNumber(param.get("attrValue"));
					if (param.get("attrValue").contains("+"))
					{
						instance.new KeyRepeater().setKey("VOL+")
								.setController(controller).setCount(n)
								.setDelay(200).start();
					}
					else if (param.get("attrValue").contains("-"))
					{
						instance.new KeyRepeater().setKey("VOL-")
								.setController(controller).setCount(n)
								.setDelay(200).start();
					}
				}
			}
		}
		else
		{
			Toast.makeText(DeviceManager.baseContext, "没有检测到可用关键词", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a fresh AC model from the saved state, applies one attribute change and emits the
	 * resulting pattern. Mode words pick fixed model indices and wind speed words pick levels 0 to
	 * 3. Temperature is either set outright for Integer type or stepped tmpNum times. The AC
	 * screen is told through the deviceacactivity broadcast carrying the map and tmpnum.
	 */
	public static void handleAcCommand(Map<String, String> param,
			IrController controller)
	{
		int tmpNum = 1;
		acManager = new KKACManagerV2();
		initAcManager();
		acManager.getACStateV2InString();
		boolean readPattern = false;
		if (acManager != null)
		{
			int[] irPattern = null;
			if (param.get("attr") != null)
			{
				String attr = param.get("attr");
				if (attr.equals("开关"))
				{
					// 电源状态 1 为关机，0 为开机。
					if (param.get("attrValue").equals("开")
							&& acManager.getPowerState() == 1
							|| param.get("attrValue").equals("关")
							&& acManager.getPowerState() == 0)
					{
						// When initAcManager precomputed a power pattern, that pattern is used,
						// and readPattern stops the generic pattern from replacing it below.
						if (VoiceActionService.irPattern != null)
						{
							irPattern = VoiceActionService.irPattern;
							readPattern = true;
						}
						acManager.changePowerState();
					}
					// 开关直接读取IRP特征码。
				}
				else if (attr.equals("制冷"))
				{
					acManager.getAcStateV2().changeToTargetModel(0);
					// 切换模式。
				}
				else if (attr.equals("制热"))
				{
					acManager.getAcStateV2().changeToTargetModel(1);
				}
				else if (attr.equals("除湿"))
				{
					acManager.getAcStateV2().changeToTargetModel(4);
				}
				else if (attr.equals("自动"))
				{
					acManager.getAcStateV2().changeToTargetModel(2);
				}
				else if (attr.equals("送风"))
				{
					acManager.getAcStateV2().changeToTargetModel(3);
				}
				else
				{
					// Any word containing the swing term, or the swing-toggle word with value on,
					// sets up/down swing; angle words, or the toggle with value off, fix the
					// direction.
					if (attr.contains("扫风")
							|| (attr.equals("摆风") && param.get("attrValue")
									.equals("开")))
					{
						acManager.getAcStateV2().changeUDWindDirect(ACStateV2.UDWindDirectKey.UDDIRECT_KEY_SWING);
						// 上下扫风。
					}
					else if (attr.contains("角度")
							|| (attr.equals("摆风") && param.get("attrValue")
									.equals("关")))
					{
						acManager.getAcStateV2().changeUDWindDirect(ACStateV2.UDWindDirectKey.UDDIRECT_KEY_FIX);
						// 上下固定风向。
					}
					else if (attr.equals("强力"))
					{
						acManager.getCurrentACModel().setTargetWindSpeed(3);
						// 设置风量为强力。
					}
					else if (attr.equals("风速"))
					{
						if (param.get("attrValue").equals("高风")
								|| param.get("attrValue").equals("强劲风")
								|| param.get("attrValue")
										.equalsIgnoreCase("MAX"))
						{
							acManager.getCurrentACModel().setTargetWindSpeed(3);
						}
						else if (param.get("attrValue").equals("微风")
								|| param.get("attrValue").equals("睡眠风")
								|| param.get("attrValue").equals("静音")
								|| param.get("attrValue").equals("低风")
								|| param.get("attrValue")
										.equalsIgnoreCase("MIN"))
						{
							acManager.getCurrentACModel().setTargetWindSpeed(1);
						}
						else if (param.get("attrValue").equals("中风"))
						{
							acManager.getCurrentACModel().setTargetWindSpeed(2);
						}
						else if (param.get("attrValue").equals("自动风"))
						{
							acManager.getCurrentACModel().setTargetWindSpeed(0);
						}
					}
					else if (attr.equals("温度"))
					{
						if (param.get("attrValue") != null)
						{
							if (param.get("attrType").equalsIgnoreCase(
									"Integer"))
							{
								acManager.getCurrentACModel()
										.setTemperature(Integer.valueOf(param
												.get("attrValue")));
							}
							else if (param.get("attrType").equalsIgnoreCase(
									"Object(digital)"))
							{
								// Example: "-2" gives tmpNum 2 and two decreaseTmp calls; a value
								// with neither sign leaves the temperature unchanged.
								tmpNum = parseNumber(param.get("attrValue"));
								if (param.get("attrValue").contains("+"))
								{
									for (int i = 0; i < tmpNum; i++)
									{
										acManager.getCurrentACModel()
												.increaseTmp();
									}
								}
								else if (param.get("attrValue").contains("-"))
								{
									for (int i = 0; i < tmpNum; i++)
									{
										acManager.getCurrentACModel()
												.decreaseTmp();
									}
								}
							}
							// 直接设置遥控空调温度。
						}
					}
				}
				// 更新空调温度
				if (DeviceManager.baseContext instanceof DeviceACActivity)
				{
					Intent intent2 = new Intent();
					ParamsHolder holder = new ParamsHolder();
					holder.setParams(param);
					intent2.putExtra("map", holder);
					intent2.putExtra("tmpnum", tmpNum);
					intent2.setAction("android.intent.action.deviceacactivity");
					DeviceManager.baseContext.sendBroadcast(intent2);
				}
				// 开关不再读取IRP特征码。
				if (readPattern == false && acManager.getACIRPattern() != null)
					irPattern = acManager.getACIRPatternIntArray();
				// Saving the state string on the controller lets the next initAcManager call
				// restore this state through getAcId.
				controller.setAcId(acManager.getACStateV2InString());
				if (irPattern != null)
				{
					// The last pattern entry is overwritten with 100000 before emission, the same
					// step applied to the precomputed power pattern.
					int len = irPattern.length - 1;
					if (len >= 0)
						irPattern[len] = 100000;
					controller.emitSignal(DeviceManager.baseContext,
							controller.getCarrierFrequency(), irPattern,
							IrController.SignalType.NORMAL_SIGNAL,
							controller.getDeviceCode());
				}
				if (DeviceManager.baseContext instanceof DeviceACActivity)
				{
					Intent intent2 = new Intent();
					ParamsHolder holder = new ParamsHolder();
					holder.setParams(param);
					intent2.putExtra("map", holder);
					if (tmpNum != -1)
						intent2.putExtra("tmpnum", tmpNum);
					intent2.setAction("android.intent.action.deviceacactivity");
					DeviceManager.baseContext.sendBroadcast(intent2);
				}
			}
			else
			{
				Toast.makeText(DeviceManager.baseContext, "没有检测到可用关键词", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Prepares the static acManager for the static controller. The remote model string is split
	 * into entries on "::", and each entry on ':' into an integer key and a value with quotes
	 * removed, e.g. 1:"a"::2:"b" gives {1=a, 2=b}. Entries without exactly two parts are skipped,
	 * and a non-numeric key throws before the try blocks.
	 */
	@SuppressLint("UseSparseArrays")
	private static void initAcManager()
	{
		DeviceManager.currentIrDevice.initKookong(DeviceManager.baseContext);
		String irdevice = null;
		Map<Integer, String> irdevice2 = new HashMap<Integer, String>();
		irdevice = controller.getRemoteModel();
		if (irdevice != null)
		{
			String[] character = irdevice.split("::");
			for (int i = 0; i < character.length; i++)
			{
				String[] character2 = character[i].split(":");
				if (character2.length == 2)
				{
					int flag = Integer.valueOf(character2[0]);
					String character3 = character2[1].replace("\"", "");
					irdevice2.put(flag, character3);
				}
			}
		}
		// 针对特定设备码，预先生成开关红外码。
		int deviceCode = controller.getDeviceCode();
		irPattern = null;
		// For device codes 11717 and 11672 a separate manager starts from an empty state and
		// toggles power once, and its pattern is kept for the power command. Failures are printed,
		// and the pattern may then stay null.
		if (deviceCode == 11717 || deviceCode == 11672)
		{
			KKACManagerV2 irManager = new KKACManagerV2();
			try
			{
				irManager.initIRData(deviceCode, irdevice2);
				irManager.setACStateV2FromString("");
				irManager.changePowerState();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			irPattern = irManager.getACIRPatternIntArray();
			if (irPattern != null)
			{
				int len = irPattern.length - 1;
				if (len >= 0)
					irPattern[len] = 100000;
			}
		}
		try
		{
			// Failures here are printed and swallowed, leaving acManager with whatever state was
			// set before the exception.
			acManager.initIRData(deviceCode, irdevice2);
			String acId = controller.getAcId();
			acManager.setACStateV2FromString(acId);
			// 无保存状态时，重新设置上下风向。
			if (acId.equals(""))
			{
				// With no saved state, the up/down direction is switched to swing when the model
				// supports only fixed direction, or supports both and the current direction is not
				// 0.
				ACStateV2.UDWindDirectType type = acManager.getAcStateV2()
						.getCurUDDirectType();
				int direct = acManager.getAcStateV2().getCurUDDirect();
				switch (type)
				{
					case UDDIRECT_ONLY_FIX:
						acManager.getAcStateV2().changeUDWindDirect(
								ACStateV2.UDWindDirectKey.UDDIRECT_KEY_SWING);
						break;
					case UDDIRECT_FULL:
						if (direct != 0)
							acManager.getAcStateV2().changeUDWindDirect(
									ACStateV2.UDWindDirectKey.UDDIRECT_KEY_SWING);
						break;
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends one key count times on its own thread, sleeping delay milliseconds after every press
	 * including the last; a count of 0 or less sends nothing. It is an inner class, so callers
	 * create it through instance.
	 */
	private class KeyRepeater extends Thread
	{
		private int					count;
		private String				key;
		private int					delay;
		private IrController	controller;

		public KeyRepeater()
		{
			super();
		}

		public KeyRepeater setCount(int count)
		{
			this.count = count;
			return this;
		}

		public KeyRepeater setKey(String key)
		{
			this.key = key;
			return this;
		}

		public KeyRepeater setDelay(int delay)
		{
			this.delay = delay;
			return this;
		}

		public KeyRepeater setController(IrController controller)
		{
			this.controller = controller;
			return this;
		}

		@Override
		public void run()
		{
			for (int i = 0; i < count; i++)
			{
				controller
						.sendKeyPress(DeviceManager.baseContext, key);
				try
				{
					Thread.sleep(delay);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
