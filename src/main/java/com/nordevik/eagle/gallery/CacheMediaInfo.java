/*
 * Static cache of media info per item key, filled asynchronously from the shared camera
 * controller. loadCameraMediaInfoMap flags a key as loading, requests the info, and stores either
 * the result or a placeholder marked fake. It then clears the flag and calls the listener.
 * getCameraMediaInfo returns null for a key until that has happened, and both maps are created on
 * first use.
 */
package com.nordevik.eagle.gallery;

import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraMediaInfo;
import com.nordevik.eaglecontroller.CameraMediaItem;

import java.util.HashMap;

public class CacheMediaInfo 
{
	private static HashMap<String, CameraMediaInfo>		mCameraMediaInfoMap			= null;
	/**
	 * A key is present only while its request is outstanding; a load for the same key during that
	 * time returns without a new request and never calls its listener.
	 */
	private static HashMap<String, Boolean>				mCameraMediaInfoLoadingMap	= null;
	private static CameraController 			mCameraController = null;
	
	private CacheMediaInfo()
	{
		
	}
	
	public static void clearCaches()
	{
		if (mCameraMediaInfoMap != null)
		{
			mCameraMediaInfoMap.clear();
		}
		
		if (mCameraMediaInfoLoadingMap != null) 
		{
			mCameraMediaInfoLoadingMap.clear();
		}
		
		// Dropping the controller makes the next load fetch the shared instance again.
		mCameraController = null;
	}
	
	private static void ensureCameraMediaInfoMap()
	{
		if (mCameraMediaInfoMap == null)
		{
			mCameraMediaInfoMap = new HashMap<String, CameraMediaInfo>();
		}
		
		if (mCameraMediaInfoLoadingMap == null) 
		{
			mCameraMediaInfoLoadingMap = new HashMap<String, Boolean>();
		}
	}
	
	public static CameraMediaInfo getCameraMediaInfo(CameraMediaItem item)
	{
		ensureCameraMediaInfoMap();
		return mCameraMediaInfoMap.get(item.getKey());
	}
	
	static public void loadCameraMediaInfoMap(final CameraMediaItem fItem, final MediaInfoListener listener) {
		ensureCameraMediaInfoMap();
		
		if(mCameraController==null){
			mCameraController = CameraController.getSharedCameraController();
		}
		
		Boolean loading = mCameraMediaInfoLoadingMap.get(fItem.getKey());
		if (loading == null) {						
			
			mCameraMediaInfoLoadingMap.put(fItem.getKey(), true);
			
			mCameraController.getMediaItemInfo(fItem, new CameraController.CameraRequestListener() {
				
				@Override
				public void OnRequestFinish(int err, int desiredInt, Object result) {
					if (err == 0 && desiredInt == 200 && result != null) {
						CacheMediaInfo.putCameraMediaInfoMap(fItem, (CameraMediaInfo)result);
					}
					else 
					{
						// on failure, cache a placeholder marked as fake
						CameraMediaInfo fakeMediaInfo = new CameraMediaInfo();
						// Gives getCameraMediaInfo a non-null value for a failed item; callers
						// tell it apart by the fake flag, and a later load still requests it
						// again.
						fakeMediaInfo.fake = true;
						CacheMediaInfo.putCameraMediaInfoMap(fItem, fakeMediaInfo);
					}
					
					// The flag is removed before the listener runs, so the listener can start a
					// fresh load for the same item.
					mCameraMediaInfoLoadingMap.remove(fItem.getKey());
					listener.OnLoad();
				}
			});
		
		}
	}
	
	private static void putCameraMediaInfoMap(CameraMediaItem cameraMediaItem, CameraMediaInfo cameraMediaInfo)
	{
		ensureCameraMediaInfoMap();
		mCameraMediaInfoMap.put(cameraMediaItem.getKey(), cameraMediaInfo);
	}
	
	public interface MediaInfoListener
	{
		public void OnLoad();
	}
}
