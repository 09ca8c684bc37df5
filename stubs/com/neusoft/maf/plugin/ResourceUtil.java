// 替代品: 按名字查找应用资源的工具类ResourceUtil，只保留插件调用的方法。
package com.neusoft.maf.plugin;

import android.content.Context;

public class ResourceUtil {

	private static int getIdByName(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getText(Context context, String name) {
		return context.getString(getIdByName(context, name, "string"));
	}

	public static int getLayoutIDByName(Context context, String name) {
		return getIdByName(context, name, "layout");
	}

	public static int getViewIDByName(Context context, String name) {
		return getIdByName(context, name, "id");
	}
}
