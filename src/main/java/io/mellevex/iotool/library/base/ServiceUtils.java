/*
 * Static helpers shared by the device lists and the recorder: window setup, sensor service naming,
 * discovery of installed sensor services and lookup of a sensor's properties. listSensorServices
 * builds a category-to-package table that findPackageForSensor and queryProperties then use to
 * reach the sensor's properties content provider.
 */
package io.mellevex.iotool.library.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceUtils {

    // Sets a 32-bit window format with dithering
    public static void setupTranslucentWindow(Activity activity) {
        final Window window = activity.getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }


    // create service name
    public static String buildServiceName(String sensorName) {
        // The prefix is 19 characters, the count listSensorServices strips to recover the
        // category.
        return "IoToolSensorService"+sensorName;
    }

	
	// find package for sensor
	public static String findPackageForSensor(Context context, String sensorCategory, String[][] serviceTable) {
		String pack = "";
		// Returns the package of the first row whose category equals sensorCategory exactly, or an
		// empty string when none does.
		for (String[] serviceRow : serviceTable) {
			if (serviceRow[0].compareTo(sensorCategory) == 0) {
				pack = serviceRow[1];
				break;
			}
		}
		
		return pack;
	}


	// list all installed sensor services
	public static String[][] listSensorServices(Context context) {
	  List<String> services = new ArrayList<>();
	  List<String> categories = new ArrayList<>();

	  PackageManager pm = context.getPackageManager();
	  List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_SERVICES);

	  for(PackageInfo packageInfo: packages) {
		ServiceInfo[] serviceList  = packageInfo.services;
		if (serviceList == null) continue;

		for (ServiceInfo serviceInfo : serviceList) {
		  // Keeps the simple class name after the last dot, so "a.b.IoToolSensorServiceGps" gives
		  // "IoToolSensorServiceGps" and then category "Gps".
		  String serviceName = serviceInfo.name.substring(serviceInfo.name.lastIndexOf(".")+1);
		  String packageName = serviceInfo.packageName;
		  if (serviceName.startsWith("IoToolSensorService")) {
			serviceName = serviceName.substring(19);
			// Each category is listed once; when several packages offer it, the first one met in
			// the package list is kept.
			if (!categories.contains(serviceName)) {
			  categories.add(serviceName);
			  services.add(serviceName+ " ##### " + packageName);
			}
		  }
		}
	  }

	  // sort service list for nice display
	  Collections.sort(services, String.CASE_INSENSITIVE_ORDER);

	  // return in a 2-column table
	  String[][] serviceTable = new String[services.size()][2];
	  for (int i=0; i<services.size(); i++) {
		// Each entry was joined with " ##### " so sorting moves category and package together;
		// "Gps ##### a.b" splits back into the row ["Gps", "a.b"].
		String[] encodedService = services.get(i).split(" ##### ");
		serviceTable[i][0] = encodedService[0];
		serviceTable[i][1] = encodedService[1];
	  }

	  return serviceTable;
	}

	// query sensor properties
	public static Cursor queryProperties (Context context, String sensorCategory, String[][] serviceTable) {
		String serviceName = buildServiceName(sensorCategory);
		String packageName = ServiceUtils.findPackageForSensor(context, sensorCategory, serviceTable);
		String propertiesUri = "content://" + packageName + "." + serviceName + "Provider/properties";		
		// The caller owns the returned cursor and must close it; DeviceList also handles a null
		// result.
		return context.getContentResolver().query(Uri.parse(propertiesUri), null, null, null, null);
	}

}
