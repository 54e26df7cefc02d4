/*
 * Keeps one ProhibitSpeechChecker per group id in a lazily created singleton. A checker is made on
 * its first request and reused afterwards, and clear detaches every checker's observer before
 * emptying the map. The map is reached only through synchronized instance methods.
 */
package com.renvovan.rainbowchat.logic.chat_group.impl;

import java.util.HashMap;

/**
 * 各群聊的【禁言】检查器的全局持有者（每个群一个检查器，注销时清空）。
 */
public class ProhibitSpeechCheckerProvider
{
	private static ProhibitSpeechCheckerProvider instance = null;

	/** key = gid */
	private final HashMap<String, ProhibitSpeechChecker> checkers = new HashMap<>();

	public static synchronized ProhibitSpeechCheckerProvider getInstance()
	{
		if(instance == null)
			instance = new ProhibitSpeechCheckerProvider();
		return instance;
	}

	private ProhibitSpeechCheckerProvider()
	{
	}

	/**
	 * The checker of one group, made on first use, so its state outlives the chat screen.
	 */
	public synchronized ProhibitSpeechChecker getProhibitSpeechChecker(String gid)
	{
		ProhibitSpeechChecker checker = checkers.get(gid);
		// A null gid is a legal HashMap key, so it gets its own checker, labelled "gid=null".
		if(checker == null)
		{
			checker = new ProhibitSpeechChecker("gid=" + gid);
			checkers.put(gid, checker);
		}
		return checker;
	}

	/**
	 * 清空所有群的检查器（注销时调用）。
	 */
	public synchronized void clear()
	{
		// Observers are set to null first, so any checker still referenced elsewhere no longer
		// points at one.
		for(ProhibitSpeechChecker checker : checkers.values())
			checker.setProhibitObserver(null);
		checkers.clear();
	}
}
