/*
 * Resolves a map position into an address on a background thread and hands the result to a
 * callback on the UI thread. runCoderAsync checks connectivity, creates the shared Geocoder the
 * first time it is needed, and packs the geocoder, position and callback into a geoCoderRun. A new
 * geoCoderExecute task carries that geoCoderRun to the worker thread. tasklast and positionlast
 * record the latest request, so a repeat of a pending position is ignored and any other earlier
 * task is cancelled.
 */
package com.fenvera.app.compassk.geodata;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.fenvera.app.compassk.actFindLocation;
import com.fenvera.util.NetUtil;

import java.util.List;

public class geoCoderAsyncTask {

    private Geocoder mGeocoder = null;

    /**
     * The latest started task and its position; a new request cancels this task unless it asks for
     * the same position while the task is still pending or running.
     */
    private geoCoderExecute tasklast = null;
    private LatLng positionlast = null;

    /**
     * Holds one request's input and its result, passed from runCoderAsync to doInBackground and
     * then back to onPostExecute as the task's return value.
     */
    private static class geoCoderRun {
        private Geocoder geocoder;
        private LatLng position;
        private GeoCoderAsyncRun run;
        private Address address;
    }

    private class geoCoderExecute extends AsyncTask<Object, Integer, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            geoCoderRun param0 = null;
            try {
                for(Object param : params) {
                    // 只有一个参数
                    param0 = (geoCoderRun) param;
                }
                // Asks for at most one result; a null or empty list leaves address null.
                List<Address> list = param0.geocoder.getFromLocation(param0.position.latitude,
                        param0.position.longitude, 1);
                if(list != null && list.size() > 0) {
                    param0.address = list.get(0);
                }
            } catch(Exception e) {
                // the callback still runs, with a null address
                Log.e("Async", e.getMessage());
            }
            return param0;
        }
        @Override
        protected void onPostExecute(Object params) {
            if(params != null) {
                geoCoderRun param = (geoCoderRun) params;

                // 在这里处理返回值
                String title = "";
                String address = "";
                if(param.address != null) {
                    address = actFindLocation.getAddressName(param.address);
                    // The title can still end up null if all three fields are null; it stays empty
                    // only when no address was found.
                    title = param.address.getSubAdminArea();
                    if(null == title) {
                        title = param.address.getAdminArea();
                    }
                    if (null == title) {
                        title = param.address.getCountryName();
                    }
                }

                if(param.run != null) {
                    param.run.onGeoCoderAsyncFinished(param.position, param.address, title, address);
                }
            }
        }
    }

    public geoCoderAsyncTask(Context context) {
    }

    public interface GeoCoderAsyncRun {
        // 执行完成, address为空表示无法解析
        // position : 原目标位置
        // addr : 翻译后的地址
        // title : SubAdminArea、AdminArea或CountryName
        // address : 格式化后的地址
        void onGeoCoderAsyncFinished(LatLng position, Address addr, String title, String address);
    }

    /**
     * Returns false when offline or if setup throws, and true once a task is started or when the
     * same position is already being resolved.
     */
    public boolean runCoderAsync(Context context, LatLng position, GeoCoderAsyncRun run) {
        try {
            if(!NetUtil.isNetworkConnected(context)) {
                // 当网络不通时,不解析了
                return false;
            }
            if(mGeocoder == null) {
                mGeocoder = new Geocoder(context);
            }

            // Coordinates are compared exactly, so a position that differs in any digit starts a
            // new lookup.
            if(positionlast != null && position.latitude == positionlast.latitude
                    && position.longitude == positionlast.longitude
                    && tasklast != null && tasklast.getStatus() != AsyncTask.Status.FINISHED) {
                // 相同位置,正在解析
                return true;
            }
            positionlast = position;

            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the earlier
            // request's callback is not invoked.
            if(tasklast != null) {
                tasklast.cancel(true);
                tasklast = null;
            }

            geoCoderRun param = new geoCoderRun();
            param.geocoder = mGeocoder;
            param.position = position;
            param.run = run;
            param.address = null;

            tasklast = new geoCoderExecute();
            tasklast.execute(param);
        } catch(Exception e) {
            return false;
        }
        return true;
    }

}
