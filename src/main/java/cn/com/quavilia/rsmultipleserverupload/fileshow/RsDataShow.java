/*
 * Starts RsDataShowActivity to display platform data. showRsData parses the JSON for the given
 * type into a static field of RsDataShowActivity, then starts that activity with only the type in
 * the intent, so the field has to be set before the start. A parse failure or an unknown type
 * starts the same activity instead, with a message text and the ER type. Every start goes through
 * the application context kept by the singleton.
 */
package cn.com.quavilia.rsmultipleserverupload.fileshow;

import android.content.Context;
import android.content.Intent;

import cn.com.quavilia.rsmultipleserverupload.activities.RsDataShowActivity;

import java.util.Objects;

public class RsDataShow {
    /**
     * Set under the lock by getInstance and read without the lock on the fast path.
     */
    private static RsDataShow instance=null;
    private static final Object lock=new Object();
    private Context context = null;

    private RsDataShow(Context context){
        Objects.requireNonNull(context, "异常--RsDataShow.getInstance方法传入的上下文对象 context 为空");
        this.context = context.getApplicationContext();
    }

    /**
     * The instance is created once under the lock. The application context of the first call's
     * context is kept for good and later arguments are ignored. A null context on that first call throws.
     */
    public static RsDataShow getInstance(Context context){
        if(instance==null){
            synchronized (lock){
                if(instance==null) {
                    instance=new RsDataShow(context);
                }
            }
        }
        return instance;
    }

    /**
     * A null type throws NullPointerException at the switch. If a parser constructor throws, the
     * static field keeps whatever value it held before, and the error screen is shown instead.
     */
    public void showRsData(String data, RsDataType type){
        switch (type){
            case DC:
                try {
                    RsDataShowActivity.rsDcData = new RsDcData(data);
                    showRsData(RsDataType.DC);
                }catch (Exception e){
                    e.printStackTrace();
                    showRsData("异常：无法解析动测数据，非标准的Json文档格式");
                }
                break;
            case SB:
                try{
                    RsDataShowActivity.rsSbData = new RsSbData(data);
                    showRsData(RsDataType.SB);
                }catch (Exception e){
                    e.printStackTrace();
                    showRsData("异常：无法解析声波数据，非标准的Json文档格式");
                }
                break;
            case JZ:

                break;
            case MT3:
                try{
                    RsDataShowActivity.rsMtData = new RsMtData(data);
                    showRsData(RsDataType.MT3);
                }catch (Exception e){
                    e.printStackTrace();
                    showRsData("异常：无法解析钢筋笼数据，非标准的Json文档格式");
                }
                break;
            default:
                // NO and ER land here, as does any value without its own case.
                showRsData("错误：未知的数据类型（RsDataType）");
                break;
        }
    }

    private void showRsData(String data){
        toContextActivity(data);
    }

    private void showRsData(RsDataType type){
        toContextActivity(type);
    }

    private void toContextActivity(RsDataType type){
        // The stored context is the application context, so the new-task flag is needed to start
        // an activity from it.
        Intent intent = new Intent(context,RsDataShowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("rsDataType",type);
        context.startActivity(intent);
    }

    /**
     * Error path: the activity receives the message text and the ER type, with no parsed object.
     */
    private void toContextActivity(String data){
        Intent intent = new Intent(context,RsDataShowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("rsDataMessage",data);
        intent.putExtra("rsDataType",RsDataType.ER);
        context.startActivity(intent);
    }

    /**
     * Delegates to the activity's static close; this object and its context stay in place.
     */
    public void close(){
        RsDataShowActivity.close();
    }

}
