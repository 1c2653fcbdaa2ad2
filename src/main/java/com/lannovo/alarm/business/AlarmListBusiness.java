/*
 * Reads every alarm from the alarms content provider on a pool thread and hands the rows to the
 * paging base class as a single page. A refresh delivers the whole table and the base class then
 * advances the page number, so a later next-page request sends an empty result and the base class
 * marks the list as ended.
 */
package com.lannovo.alarm.business;

import android.content.Context;
import android.database.Cursor;

import com.lannovo.alarm.alarmclock.Alarm;
import com.lannovo.alarm.alarmclock.Alarms;
import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.ItemListResult;
import com.lannovo.alarm.util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class AlarmListBusiness extends BaseExtListBusiness {
    private Context mContext;
    
    public AlarmListBusiness(Context context) {
        mContext = context;
    }
    
    @Override
    public Runnable createListDownloader(int token, int pageType) {
        return new ListDownloader(token, pageType);
    }
    
    /**
     * Runs on a BusinessThreadManager thread; token and pageType go back unchanged so the base
     * class can drop replies from superseded requests.
     */
    class ListDownloader implements Runnable {
        int token;
        int pageType;
        
        ListDownloader(int token, int pageType) {
            this.token = token;
            this.pageType = pageType;
        }
        
        @Override
        public void run() {
            // The base class clears the old list on PAGE_REFRESH and appends on PAGE_NEXT.
            Cursor cursor = Alarms.getAlarmsCursor(mContext.getContentResolver());
            List<Alarm> list = new ArrayList<Alarm>();
            try {
                while (cursor.moveToNext()) {
                    Alarm alarm = new Alarm(cursor);
                    list.add(alarm);
                }
            } catch (Exception e) {
                // An exception from a row ends the loop, and the alarms read before it are still
                // delivered.
                MyLog.logE(e.toString(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        
            // The whole table is the first page, so a next page after it adds nothing and ends the
            // list.
            if (pageType == PAGE_NEXT && getPageNum() > FIRST_PAGE) {
                // Example: a refresh that reads 3 alarms leaves the page number at 2, so the
                // following next page sends totalNum 0.
                list.clear();
            }

            ItemList<Alarm> item = new ItemList<Alarm>();
            item.errorCode = "ok";
            item.result = new ItemListResult<Alarm>();
            item.result.dataItems = new ArrayList<Alarm>();
            item.result.dataItems.addAll(list);
            // A total of zero, as for an empty table, makes the base class mark the list as ended
            // instead of counting a page.
            item.result.totalNum = list.size();
            sendListLoadedMessage(item, token, pageType);
        }
    }
}
