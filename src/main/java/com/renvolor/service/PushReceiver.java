/*
 * Receives broadcasts from the push SDK and acts on their extras. Action 10001 acknowledges the
 * message and hands its payload to onReceiveData, while action 10002 stores the client id on
 * DeviceManager.currentIrDevice. onReceiveData splits the payload text at its first '=' into a
 * command key and a value. It then either matches a pending photo request by timestamp and posts a
 * notification, or emits an infrared signal through a lazily created IrController kept in
 * mController. Both notification paths post with id 0, so a newer notification replaces an older
 * one.
 */
package com.renvolor.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Device;
import com.renvolor.data.RecognitionResult;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.hardware.IrController;
import com.renvolor.identify.PhotoRequestSuccessActivity;

import java.util.List;

@SuppressLint("NewApi")
public class PushReceiver extends WakefulBroadcastReceiver
{
	/**
	 * Created on the first ControlRemote command and reused by later commands handled by this
	 * receiver object.
	 */
	private IrController	mController	= null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		// Only the two action codes below are handled; any other code is ignored.
		switch (bundle.getInt("action"))
		{
			case 10001:
				// 获取透传数据
				byte[] payload = bundle.getByteArray("payload");

				// The task and message ids are passed back with feedback code 90001 to acknowledge
				// the message before its payload is processed.
				String taskid = bundle.getString("taskid");
				String messageid = bundle.getString("messageid");

				// 第三方回执调用接口
				boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
				System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

				// A missing payload still gets the acknowledgement above but triggers no command.
				if (payload != null)
				{
					// The bytes are decoded with the platform default charset and then parsed as
					// key=value text.
					String data = new String(payload);
					onReceiveData(data);
				}
				break;

			case 10002:
				// 获取ClientID(CID)
				String cid = bundle.getString("clientid");

				DeviceManager.currentIrDevice.setGtClientId(cid);

				break;

			default:
				break;
		}
	}

	private void onReceiveData(String data)
	{
		// Every command needs the stored application context for the store, notifications or IR
		// output; without it, or without data, nothing happens.
		if (DeviceManager.appContext == null || data == null)
			return;

		// Only the first '=' splits, so the value may itself contain '='; a payload without '=' is
		// dropped. Example: "PicNotRemote=1700" gives key PicNotRemote and value 1700.
		int i = data.indexOf('=', 0);
		if (i < 0)
			return;
		String left = data.substring(0, i);
		String right = data.substring(i + 1);
		if (left.equalsIgnoreCase("PicIdentified"))
		{
			// The download waits for the server, so it runs on its own thread and not on the
			// receiver's main thread.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The expected value is time/brand/type/model, e.g. "1234/B/TV/M"; fewer than
					// four parts ends the thread silently, and a non-numeric time throws
					// NumberFormatException inside the thread.
					String[] info = right.split("/");
					if (info.length < 4)
						return;
					Long remotePhotoTime = Long.parseLong(info[0]);
					DataRepository dataManager = ServiceLocator.getInstance().getStore();
					// Only requests returned for filter false are searched, and the first one
					// whose first or second picture id equals the pushed time is used.
					List<Device> devices = dataManager.getPhotoRequestsFiltered(false);
					Device device = null;
					for (int j = 0; j < devices.size(); j++)
					{
						Long startTag = devices.get(j).getPicId1();
						Long endTag = devices.get(j).getPicId2();
						if (startTag.compareTo(remotePhotoTime) == 0
								|| endTag.compareTo(remotePhotoTime) == 0)
						{
							device = devices.get(j);
							break;
						}
					}
					RecognitionResult result = null;
					if (device != null)
					{
						ServerApi server = new ServerApi();
						result = server.downloadPictures(device);
						if (result != null)
						{
							// A result named "deleted" removes the pending request instead of
							// completing it.
							if (result.getName().equals("deleted"))
							{
								dataManager.removePhotoRequest(device);
							}
							else
							{
								// The request is saved with the matched program as owner. The
								// notification names a program built from the pushed brand, type
								// and model, not from the downloaded result.
								if (result.getMatchedProgram() != null)
								{
									device.setOwner(result.getMatchedProgram());
									dataManager.updatePhotoRequest(device);
									String brand = info[1];
									String deviceType = info[2];
									String model = info[3];
									ChannelProgram program = new ChannelProgram(deviceType, brand, model);
									Context context = DeviceManager.appContext;
									// 构建通知
									NotificationManager notificationManager = (NotificationManager) context
											.getSystemService(Context.NOTIFICATION_SERVICE);
									Intent showIntent = new Intent(context, PhotoRequestSuccessActivity.class);
									// FLAG_CANCEL_CURRENT replaces any earlier pending intent for
									// the same activity and request code 0.
									PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, showIntent,
											PendingIntent.FLAG_CANCEL_CURRENT);
									Notification.Builder builder = new Notification.Builder(context);
									Notification notificaion = builder.setSmallIcon(R.drawable.icon)
											.setTicker("您有新识别的遥控器:" + program.composeName()).setContentTitle("一拍遥控")
											.setContentText("您有新识别的遥控器:" + program.composeName())
											.setContentIntent(pendingIntent).setNumber(1).build();
									// 发送通知
									notificaion.flags |= Notification.FLAG_AUTO_CANCEL;
									notificationManager.notify(0, notificaion);
								}
							}
						}
					}
				}
			}).start();
		}
		else if (left.equalsIgnoreCase("PicNotRemote"))
		{
			// Only a single numeric time is accepted; a parse failure ends handling with no
			// notification.
			Long remotePhotoTime = -1l;
			try
			{
				remotePhotoTime = Long.parseLong(right);
			}
			catch (NumberFormatException e)
			{
				return;
			}
			DataRepository dataManager = ServiceLocator.getInstance().getStore();
			List<Device> devices = dataManager.getPhotoRequestsFiltered(false);
			Device device = null;
			// Unlike PicIdentified, only the second picture id is compared here.
			for (int j = 0; j < devices.size(); j++)
			{
				Long endTag = devices.get(j).getPicId2();
				if (endTag.compareTo(remotePhotoTime) == 0)
				{
					device = devices.get(j);
					break;
				}
			}
			if (device != null)
			{
				Context context = DeviceManager.appContext;
				// 构建通知
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder builder = new Notification.Builder(context);
				// This notification has no content intent, so tapping it only dismisses it through
				// FLAG_AUTO_CANCEL.
				Notification notificaion = builder.setSmallIcon(R.drawable.icon).setTicker("一拍提示")
						.setContentTitle("一拍遥控").setContentText("请拍摄遥控器的遥控器").setNumber(1).build();
				// 发送通知
				notificaion.flags |= Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(0, notificaion);
			}
		}
		else if (left.equalsIgnoreCase("ControlRemote"))
		{
			// Two forms are accepted: pattern/id, sent as an encoded signal, and
			// frequency/pulses/type/deviceCode. Any other part count is ignored.
			String[] cm = right.split("/");
			if (cm.length == 2)
			{
				String irPattern = cm[0];
				String id = cm[1];
				if (mController == null)
				{
					mController = new IrController();
				}
				IrController.SignalType type = IrController.SignalType.NORMAL_SIGNAL;
				mController.sendEncoded(DeviceManager.appContext, irPattern, id, null, type);
			}
			else if (cm.length == 4)
			{
				// Example: "38000/9000:4500:560/POWER_SIGNAL/7" gives frequency 38000, pattern
				// {9000,4500,560}, the power signal type and device code 7; a non-numeric field
				// throws NumberFormatException.
				int frequency = Integer.parseInt(cm[0]);
				String[] pulse = cm[1].split(":");
				int[] irPattern = new int[pulse.length];
				for (int j = 0; j < irPattern.length; j++)
				{
					irPattern[j] = Integer.parseInt(pulse[j]);
				}
				IrController.SignalType type = IrController.SignalType.NORMAL_SIGNAL;
				// Any type text other than POWER_SIGNAL keeps NORMAL_SIGNAL.
				if (cm[2].equals("POWER_SIGNAL"))
					type = IrController.SignalType.POWER_SIGNAL;
				int deviceCode = Integer.parseInt(cm[3]);
				if (mController == null)
				{
					mController = new IrController();
				}
				mController.emitSignal(DeviceManager.appContext, frequency, irPattern, type, deviceCode);
			}
		}
	}
}
