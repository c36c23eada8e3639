// Stand-in for the maker's common SDK: gives the single CommonFrameworkImpl.
package com.igaworks.impl;

public class CommonFrameworkFactory {

	private static final CommonFrameworkImpl framework = new CommonFrameworkImpl();

	public static CommonFrameworkImpl getCommonFramework() {
		return framework;
	}
}
