package com.aldenor.orpheodroidcontroller.download;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Callbacks with empty defaults; subclasses override only the ones they need.
 */
public class DownloadHandler
 {

     /**
      * Callback called after tour download is finished.
      */
	 public void onDownloadedTour( Tour tour ) {}

     /**
      * Callback called after application download is finished.
      */
	 public void onDownloadedApplication( Application application ) {}

     /**
      * Callback called when the download fails.
      */
	 public void onFailure( Throwable dl_exception ) {}
 }
