/*
 * Serves a fixed list of strings through the same list-loading path as the network loaders. Each
 * downloader copies all items into a new ItemList marked "ok", sets its total to the item count,
 * and sends it whatever the page type.
 */
package com.lannovo.alarm.business;

import com.lannovo.alarm.model.ItemList;
import com.lannovo.alarm.model.ItemListResult;

import java.util.ArrayList;
import java.util.List;

public class SimpleStringListBusiness extends BaseExtListBusiness {

    private List<String> mItems;
    public SimpleStringListBusiness(List<String> items) {
        mItems = items;
    }

    @Override
    public Runnable createListDownloader(int token, int pageType) {
        return new ListDownloader(token, pageType);
    }

    class ListDownloader implements Runnable {

        int token;
        int pageType;

        ListDownloader(int token, int pageType) {
            this.token = token;
            this.pageType = pageType;
        }

        @Override
        public void run() {
            ItemList<String> itemList = new ItemList<String>();
            itemList.errorCode = "ok";
            itemList.result = new ItemListResult<String>();
            itemList.result.dataItems = new ArrayList<String>();
            // Every run copies the whole list into a new one, so adding to or removing from mItems
            // afterwards does not change a page already sent.
            itemList.result.dataItems.addAll(mItems);
            itemList.result.totalNum = mItems.size();

            sendListLoadedMessage(itemList, token, pageType);
        }
    }

}
