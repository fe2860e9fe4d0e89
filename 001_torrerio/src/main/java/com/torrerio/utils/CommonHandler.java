package com.torrerio.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic callback interfaces taking zero, one or two arguments.
 */
public final class CommonHandler implements Serializable {

	public static interface EmptyArg{
		/**
		 * 回调执行内容
		 */
		public void handle();
	}	
	
	/**
	 * 这里定义一个可接收单个参数的地图通用回调处理方法
	 */
	public static interface OneArg<T> {
		/**
		 * 回调执行内容
		 * 
		 * @param arg
		 *            执行参数
		 */
		public void handle(T arg);
	}

	/**
	 * 这里定义一个可接收双参数的通用回调处理方法
	 */
	public static interface TwoArg<T, U> {
		/**
		 * 回调执行内容
		 * 
		 * @param arg1
		 *            参数1
		 * @param arg2
		 *            参数2
		 */
		public void handle(T arg1, U arg2);
	}

	/**
	 * 定义多播OneArg回调实现类, 便于生成可执行多次的组合型单参数行为回调
	 * @param <T> 回调所需的参数类型
	 */
	public static class DelegatorWithOneArg<T> implements OneArg<T> {
		// 传递实际行为
		private List<OneArg<T>> handlers = new ArrayList<OneArg<T>>();

		/**
		 * 添加这个委托包含的行为的方法
		 * 
		 * @param handler 要添加的回调
		 */
		public void add(OneArg<T> handler) {
			// Handlers are not checked for null or duplicates. A handler added twice runs twice.
			handlers.add(handler);
		}

		@Override
		public void handle(T arg) {
			// 简单的遍历所包含的方法并执行之
			for (OneArg<T> handler : handlers) {
				// Handlers run in the order they were added. If one throws, the rest are skipped.
				handler.handle(arg);
			}
		}
	}
}
