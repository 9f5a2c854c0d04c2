/*
 * Schedules local notifications as AlarmManager broadcasts to LpaBroadcastReceiver and tracks them
 * in a synchronized map from push ID to a JSON string holding the request code, trigger time,
 * title, content and sound. The map is persisted in a private SharedPreferences file: each push is
 * stored under its ID, with the ID set under a separate key. The constructor reloads saved pushes,
 * rewrites the store and then, in the background, drops pushes that are past due or no longer have
 * a matching PendingIntent, moving the request code counter past those that remain. Set, cancel
 * and list calls run on AsyncTask and answer the listener from onPostExecute; release writes the
 * map back to storage.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 로컬 푸시 서비스용 매니저 클래스.
 */
public class LocalPushManager {

    private static final String logTag = MocaaLog.LogTag.MocaaPush.toString();

    /**
     * Name of the private SharedPreferences file that holds each push's JSON under its ID.
     */
    public static final String SAVED_LOCAL_PUSH = "WZLocalPush";
    /**
     * Key under which the set of saved push IDs is stored, alongside the per-ID entries.
     */
    public static final String local_push_ids = "local_push_ids";
    /**
     * JSON key, spelled "req_code", for the PendingIntent request code that later lookups and
     * cancels use.
     */
    static final String json_reg_code = "req_code";


    /**
     * Values are JSON strings, not objects, so every reader parses them again. Loops copy the keys
     * into an array first, because they remove entries while looping and removing during iteration
     * over keySet would throw.
     */
    Map<String, String> pendingPushes = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Static, so every instance shares it: each new alarm takes the current value and increments
     * it, and restore moves it past the highest request code still scheduled.
     */
    private static int nextRequestCode = 8450;

    /**
     * Restore errors are only logged, so the manager is still built with whatever entries were
     * loaded before the failure.
     */
    LocalPushManager(Activity activity) {
        try {
            restoreSavedPushes(activity);
        }
        catch (Exception e) {
            MocaaLog.logError(logTag, e.getLocalizedMessage());
        }
    }

    private void restoreSavedPushes(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(SAVED_LOCAL_PUSH, Context.MODE_PRIVATE);
        // Null means the ID set was never saved, which happens on first use or whenever the store
        // has no key for it.
        Set<String> idSet =  preferences.getStringSet(local_push_ids, null);

        if(idSet==null) {
            // nothing to restore
            return;
        }

        for (String id : idSet) {
            // An ID with no stored content reads as "" and is skipped, so a half-written store
            // cannot put empty JSON in the map.
            String content = preferences.getString(id, "");
            if(content.isEmpty() == false)
                pendingPushes.put(id, content);
        }

        // The store is rewritten from the map once loaded, and again whenever a push is set.
        savePushes(activity);

        // 저장된 알람이 아직 예약되어 있는지 확인한다.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The pruning below runs on a background thread after the save above, so its
                // removals reach storage only on the next savePushes.
                String[] keys = pendingPushes.keySet().toArray(new String[pendingPushes.keySet().size()]);
                try {
                    for(String key : keys) {
                        JSONObject push_info = new JSONObject(pendingPushes.get(key));
                        // optInt returns 0 when the key is missing.
                        int reqCode = push_info.optInt(json_reg_code);

                        // 과거 알람이면 삭제
                        long trigger_time = push_info.optLong("trigger_time");
                        // A trigger time of now or earlier counts as already fired; a missing time
                        // reads as 0 and is always dropped.
                        if(trigger_time  <= System.currentTimeMillis()) {
                            pendingPushes.remove(key);
                            continue;
                        }

                        // 현재 스케쥴링 된게 아니면 삭제.
                        Intent intent = new Intent(activity.getApplicationContext(), LpaBroadcastReceiver.class);
                        // FLAG_NO_CREATE returns null instead of making a new PendingIntent; the
                        // match uses the receiver component and request code, since Intent
                        // matching ignores extras.
                        PendingIntent sender = PendingIntent.getBroadcast(activity.getApplicationContext(), reqCode, intent, PendingIntent.FLAG_NO_CREATE);
                        if (null == sender) {
                            pendingPushes.remove(key);
                            continue;
                        }

                        // For example, with the counter at 8450 and a surviving code 8452 the
                        // counter becomes 8453; a code of 8440 leaves it unchanged.
                        if(nextRequestCode <= reqCode)
                            nextRequestCode = ++reqCode;
                    }

                } catch (Exception e){}
                return null;
            }
        };
        task.execute();
    }

    /**
     * Uses the same broadcast intent and request code as scheduling, so it reports whether that
     * alarm's PendingIntent still exists without creating one.
     */
    private boolean isPushScheduled(Activity activity, int reqCode) {
        Intent intent = new Intent(activity.getApplicationContext(), LpaBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(activity.getApplicationContext(), reqCode, intent, PendingIntent.FLAG_NO_CREATE);
        return (null != sender);
     }

    private void savePushes(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(SAVED_LOCAL_PUSH, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        // Clearing first makes the file mirror the map exactly, dropping IDs the map no longer
        // holds.
        editor.clear();

        // cleanup stale requests
        String[] keys = pendingPushes.keySet().toArray(new String[pendingPushes.keySet().size()]);
        try {
            for (String key : keys) {
                JSONObject push_info = new JSONObject(pendingPushes.get(key));
                // Entries whose trigger time is already past are removed from the map as well as
                // left out of the file.
                if(push_info.optLong("trigger_time") < System.currentTimeMillis()) {
                    pendingPushes.remove(key);
                    continue;
                }
                editor.putString(key, pendingPushes.get(key));
            }
        } catch (Exception e){}
        // The ID set is written even if the loop threw part way, and restore skips IDs whose
        // content was not written.
        editor.putStringSet(local_push_ids, pendingPushes.keySet());
        // commit writes synchronously, so callers on a background thread get the data on disk
        // before they return.
        editor.commit();
    }

    /**
     *  등록된 로컬 푸시를 미리 캔슬한다.
     *
     * @param activity 액티비티
     * @param szPushID 로컬 푸시 아이디
     *
     */
    public void cancelLocalPushNotification(final Activity activity, final String szPushID, final MocaaListener.ApiListener listener) {
        // The listener is called here and in onPostExecute without a null check, so it must be
        // non-null; an unknown ID fails at once with 100505 on the calling thread.
        if(pendingPushes.containsKey(szPushID) == false) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(100505));
            return;
        }

        AsyncTask<Void, Void, MocaaApiResult> task = new AsyncTask<Void, Void, MocaaApiResult>() {
            @Override
            protected MocaaApiResult doInBackground(Void... voids) {
                // Falls back to 100504 unless the cancel completes.
                int rc = 100504;
                try{
                    JSONObject push_info = new JSONObject(pendingPushes.get(szPushID));
                    int reqCode = push_info.optInt(json_reg_code);

                    // The entry is removed before the alarm lookup, so it is gone from the map
                    // even when 100505 is returned below; storage changes only on the next save.
                    pendingPushes.remove(szPushID);

                    AlarmManager manager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
                    Intent intent = new Intent(activity.getApplicationContext(), LpaBroadcastReceiver.class);
                    PendingIntent sender = PendingIntent.getBroadcast(activity.getApplicationContext(), reqCode, intent, PendingIntent.FLAG_NO_CREATE);

                    if(sender == null)
                        return MocaaApiResult.resultFromErrorCode(100505);

                    // Cancelling both the alarm and the PendingIntent makes later FLAG_NO_CREATE
                    // lookups return null, so list calls treat this push as unscheduled.
                    manager.cancel(sender);
                    sender.cancel();

                    rc = MocaaResult.SUCCESS_CODE;
                } catch (Exception e) {
                    rc = 100504;
                }

                return MocaaApiResult.resultFromErrorCode(rc);
            }

            @Override
            protected void onPostExecute(MocaaApiResult mocaaResult) {
                listener.onResult(mocaaResult);
            }
        };
        task.execute();
    }

    /**
     * 현재 기기 등록 아이디를 리턴한다
     *
     * @return 기기 등록 아이디
     */
    public String getRegistrationId() {
        // Reads the device token from the SDK configuration each time rather than caching it.
        return MocaaSDK.getSdk().getConfig().getDeviceToken();
    }

    /**
     * 등록되어 있는 로컬 푸시들의 아이디를 리턴한다.
     *
     * @param activity 액티비티
     * @param listener 리턴을 받을 리스너
     *
     */
    public void localPushIDList(final Activity activity, final MocaaListener.ApiListener listener) {

        // Returns only IDs whose trigger time is in the future and whose alarm still exists, under
        // "push_ids"; others are removed from the map but not saved. Any exception yields error
        // code -1.
        AsyncTask<Void, Void, MocaaApiResult> task = new AsyncTask<Void, Void, MocaaApiResult>() {
            @Override
            protected MocaaApiResult doInBackground(Void... voids) {
                JSONObject resultJSON = new JSONObject();
                JSONArray resultArray = new JSONArray();
                String[] result_keys = pendingPushes.keySet().toArray(new String[pendingPushes.keySet().size()]);

                try {
                    for(String key : result_keys) {
                        JSONObject push_info = new JSONObject(pendingPushes.get(key));
                        int reqCode = push_info.optInt(json_reg_code);

                        if(push_info.optLong("trigger_time") <= System.currentTimeMillis()) {
                            pendingPushes.remove(key);
                            continue;
                        }

                        if(false == isPushScheduled(activity, reqCode)) {
                            pendingPushes.remove(key);
                            continue;
                        }

                        resultArray.put(key);
                    }

                    resultJSON.put("push_ids", resultArray);
                } catch (Exception e) {
                    return MocaaApiResult.resultFromError(-1, e);
                }

                MocaaApiResult result = MocaaApiResult.resultFromErrorCode(MocaaResult.SUCCESS_CODE);
                result.setResponse(resultJSON);
                return result;
            }

            @Override
            protected void onPostExecute(MocaaApiResult mocaaResult) {
                listener.onResult(mocaaResult);
            }
        };
        task.execute();

    }
    /**
     * 등록되어 있는 로컬 푸시들의 리스트를 리턴한다.
     *
     * @param activity 액티비티
     * @param listener 리턴을 받을 리스너
     *
     */
    public void localPushList(final Activity activity, final MocaaListener.ApiListener listener) {
        // Returns the full stored JSON of each push whose trigger time is in the future, under
        // "push_list", without checking the alarm, then saves the map, which drops past pushes
        // from storage. Any exception yields error code -1.
        AsyncTask<Void, Void, MocaaApiResult> task = new AsyncTask<Void, Void, MocaaApiResult>() {
            @Override
            protected MocaaApiResult doInBackground(Void... voids) {
                JSONObject resultJSON = new JSONObject();
                JSONArray resultArray = new JSONArray();
                try {
                    String[] keys = pendingPushes.keySet().toArray(new String[pendingPushes.keySet().size()]);
                    for(String key : keys) {
                        JSONObject push_info = new JSONObject(pendingPushes.get(key));
                        if(push_info.optLong("trigger_time") > System.currentTimeMillis())
                            resultArray.put(push_info);
                    }

                    resultJSON.put("push_list", resultArray);
                    savePushes(activity);
                }
                catch (Exception e) {
                    return MocaaApiResult.resultFromError(-1, e);
                }

                MocaaApiResult result = MocaaApiResult.resultFromErrorCode(MocaaResult.SUCCESS_CODE);
                result.setResponse(resultJSON);
                return result;
            }

            @Override
            protected void onPostExecute(MocaaApiResult mocaaResult) {
                listener.onResult(mocaaResult);
            }
        } ;

        task.execute();
    }

    /**
     * FCM 토큰을 조회해 리스너에 전달한다.
     *
     * @param activity 액티비티
     * @param listener 리턴을 받을 리스너
     */

    public void registDevice(final Activity activity, final MocaaListener.PushRegistListener listener) {
        String szClientCode = "" + MocaaSDK.getSdk().getConfig().getSenderId();
        String reg_id = FcmService.token();

        // A non-empty token is passed with Success; an empty one gives 100501 with a null token.
        if(reg_id.isEmpty() == false){
            listener.onResult(MocaaResult.Success, reg_id);
        } else {
            listener.onResult(MocaaResult.resultFromErrorCode(100501), null);
            return;
        }
    }

    /**
       @hide
     */
    public void release(Activity activity) {
        // Persists the map, including pushes cancelled or removed since the last save.
        savePushes(activity);
    }

    /**
     * 로컬 푸시 아이디를 지운다.
     *
     * 해당 아이디가 없더라도 예외상황을 만들지 않는다.
     *
     */
    public void removeLocalPushId(String szPushID) {
        // Only the map entry is removed: the alarm stays scheduled, and storage keeps the entry
        // until the next save.
        if(pendingPushes.containsKey(szPushID))
            pendingPushes.remove(szPushID);
    }

    /**
     * 로컬 푸시를 등록한다.
     *
     * @param activity 액티비티
     * @param pushID 푸시 아이디
     * @param title 타이틀
     * @param message 메시지
     * @param delaySecond 딜레이 초
     * @param szSoundName 사운드 이름
     * @param listener 리턴을 받을 리스너
     *
     */
    public void setLocalPushNotification(final Activity activity, final String pushID, final String title
                                                    , final String message, final int delaySecond, final String szSoundName, final MocaaListener.ApiListener listener) {
        // The listener is called from onPostExecute without a null check, so it must be non-null.
        AsyncTask<Void, Void, MocaaApiResult> task = new AsyncTask<Void, Void, MocaaApiResult>() {
            @Override
            protected MocaaApiResult doInBackground(Void... voids) {
                try{
                    // A push with the same ID whose time is still ahead and whose alarm exists
                    // gives 100506 and changes nothing; otherwise the old entry is dropped and
                    // replaced below.
                    if(pendingPushes.containsKey(pushID)) {
                        // 등록되어 있는 로컬 푸시면 이 라인에 들어와야 정상이다.
                        // 이전 로컬 푸시가 아직 유효한지 체크한다.
                        JSONObject push_info = new JSONObject(pendingPushes.get(pushID));
                        int reqCode = push_info.optInt(json_reg_code);
                        long current_trigger_time = push_info.optLong("trigger_time");

                        if(current_trigger_time >= System.currentTimeMillis() && isPushScheduled(activity, reqCode)) {
                            return MocaaApiResult.resultFromErrorCode(100506);
                        }

                        // 로컬 푸시가 이미 발생한 상태이므로 푸시 목록에서 지운다.
                        pendingPushes.remove(pushID);
                    }

                    //
                    // 디레이 초 입력 없이 0으로만 들어오면 바로 푸시를 쏴 준다.
                    //
                    long trigger_time = System.currentTimeMillis();
                    // A delay of 0 or less fires immediately. 30 gives now + 30000 ms.
                    if(delaySecond > 0)
                        trigger_time += delaySecond * 1000L;

                    // These extras carry the content the receiver shows; they do not affect
                    // PendingIntent matching, which uses only the component and request code.
                    Intent intent = new Intent(activity.getApplicationContext(), LpaBroadcastReceiver.class);
                    intent.putExtra("push_id", pushID);
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    intent.putExtra("sound", szSoundName);

                    // reg code 는 calcel 할때 사용.
                    int nReqCode = nextRequestCode++;
                    // Each push takes a fresh request code, and FLAG_CANCEL_CURRENT replaces any
                    // leftover PendingIntent that has the same code.
                    PendingIntent sender = PendingIntent.getBroadcast(activity.getApplicationContext(), nReqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager manager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
                    // API 23 and later fire exactly even in idle mode, API 19 to 22 use setExact,
                    // and older versions use plain set.
                    if (Build.VERSION.SDK_INT >= 23) {
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger_time, sender);
                    } else if(Build.VERSION.SDK_INT >= 19){
                        manager.setExact(AlarmManager.RTC_WAKEUP, trigger_time, sender);
                    } else {
                        manager.set(AlarmManager.RTC_WAKEUP, trigger_time, sender);
                    }

                    // trigger_time_sec is the millisecond time divided by 1000 with integer
                    // division, so 1000030500 ms gives 1000030.
                    JSONObject push_info = new JSONObject();
                    push_info.put(json_reg_code, nReqCode);
                    push_info.put("trigger_time", trigger_time);
                    push_info.put("trigger_time_sec", trigger_time / 1000);
                    push_info.put("push_id", pushID);
                    push_info.put("title", title);
                    push_info.put("content", message);
                    push_info.put("sound_name", szSoundName);

                    // 예약된 목록에 로컬 푸시 콘텐츠 추가
                    pendingPushes.put(pushID, push_info.toString());
                    // Saving right after the put keeps the file in step with the new alarm; any
                    // exception up to here returns 100501.
                    savePushes(activity);
                }
                catch (Exception e) {
                    return MocaaApiResult.resultFromError(100501, e);
                }

                return MocaaApiResult.resultFromErrorCode(MocaaResult.SUCCESS_CODE);
            }

            @Override
            protected void onPostExecute(MocaaApiResult mocaaResult) {
                listener.onResult(mocaaResult);
            }
        } ;
        task.execute();
    }
}
