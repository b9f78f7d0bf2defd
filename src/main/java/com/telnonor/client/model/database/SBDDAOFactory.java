/*
 * Keeps one lazily created instance per DAO class in a static map. The class lock guards both the
 * lookup and the creation.
 */
package com.telnonor.client.model.database;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * DAO工厂 每个DAO类只创建一个实例
 * DAO的构造方法是私有的，通过反射创建；DAO在字段初始化时读取SBDApplication.getInstance()，
 * 所以只能在Application.onCreate之后调用
 */
public class SBDDAOFactory {

	private static final Map<Class<?>, Object> sDAOMap = new HashMap<Class<?>, Object>();

	public synchronized static <T> T getDAO(Class<T> clazz) {
		Object dao = sDAOMap.get(clazz);
		if (dao == null) {
			try {
				// getDeclaredConstructor with setAccessible reaches the private no-argument
				// constructor. A class without one fails here.
				Constructor<T> constructor = clazz.getDeclaredConstructor();
				constructor.setAccessible(true);
				dao = constructor.newInstance();
			} catch (Exception e) {
				// Any reflection failure becomes an unchecked IllegalStateException and nothing is
				// cached, so the next call tries again.
				throw new IllegalStateException("无法创建DAO: " + clazz.getName(), e);
			}
			sDAOMap.put(clazz, dao);
		}
		return clazz.cast(dao);
	}
}
