/*
 * Loads the full alarm table on a pool thread and reports it to the paging base class as one page.
 * Only the first load after a refresh carries rows, because the page number is past the first page
 * by the time a next-page request runs, so that request returns nothing and the base class ends
 * the list.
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

public class AlarmLocalListBusiness extends BaseExtListBusiness {
    
    private Context mContext;
    
    public AlarmLocalListBusiness(Context context) {
        mContext = context;
    }
    
    @Override
    public Runnable createListDownloader(int token, int pageType) {
        return new ListDownloader(token, pageType);
    }
    
    /**
     * Carries the request's token and page type back unchanged; the base class ignores the reply
     * when its token is no longer the latest.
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
                // A failure while reading stops at the failing row, and the rows already collected
                // are still sent.
                MyLog.logE(e.toString(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The whole table is the first page, so a next page after it adds nothing and ends the
            // list.
            if (pageType == PAGE_NEXT && getPageNum() > FIRST_PAGE) {
                // Example: after a refresh that loaded 5 alarms the page number is 2, which is
                // above FIRST_PAGE, so this page is emptied.
                list.clear();
            }

            ItemList<Alarm> item = new ItemList<Alarm>();
            item.errorCode = "ok";
            item.result = new ItemListResult<Alarm>();
            item.result.dataItems = new ArrayList<Alarm>();
            item.result.dataItems.addAll(list);
            // Zero here tells the base class there is no data, so it sets the end flag and calls
            // onLoadFinish.
            item.result.totalNum = list.size();
            sendListLoadedMessage(item, token, pageType);
        }
    }
}
