package com.fs.jtds;

interface IScript {
	int Login(String server, String database, String user, String password);
	String Query(String sql);
	int Insert(String sql);
}
