/*
 * Declares adding, lookup, size, listing and clearing for a client blacklist. The interface
 * constant holds one BlackListContainer, created once when the interface is initialized and shared
 * by everyone who reads it.
 */
package com.taobao.bulldozer.component.failure;

import com.taobao.bulldozer.component.client.Client;

import java.util.List;

public interface BlackList {

	BlackList blackList = new BlackListContainer();
	
	public abstract void add(Client s);

	public abstract int getBlackListSize();
	
	public abstract boolean  contains(Client s);
	
	public abstract List<Client> getList();
	
	public abstract void clear();
}
