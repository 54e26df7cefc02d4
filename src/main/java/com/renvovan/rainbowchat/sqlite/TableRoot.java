package com.renvovan.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.Vector;

/**
 * 数据库表根类（所有的数据库表都须按这个结构进行，否则数据库维护（比如版本升级引起表结构变更，那么所有
 * 表都将被删除，随后再按声明的结构建立新表），因为里面的数据都是由程序产生的无关紧要的，所以这样的设计
 * 虽不完美，但也算是个方便有效的处理方式）.
 * 
 * @see ChatHistoryTable
 * @see AlarmsTable
 */
public abstract class TableRoot
{
	/** protected变量 */
	protected Context context = null;
	/**
	 * Null until open(). query, insert, delete, update and insertRows all dereference it, so
	 * open() must come first.
	 */
	protected MyDataBase db = null;
	
	/** public方法 */
	public TableRoot(Context context)
	{
		this.context = context;
	}
	
	/**
	 * 因一些表的主键是符合主键等情况，所以这里不确定性字段很多，继承本类时请小心，这里仅为示例，即不一
	 * 定每个表都要实现此方法，只要有需要时你可以重载之.
	 * @param arg 要插入的数据
	 */
	public long insertRow(Vector arg)
	{
		// The base version inserts nothing, so insertRows writes no rows unless a subclass
		// overrides this.
		return -1;
	}
	
	/**
	 * 在一个事务中一次插入多行数据.
	 * @param args 要插入多行数据列表
	 */
	public void insertRows(Vector<Vector> args)
	{
        SQLiteDatabase dbImpl = db.getDb(true);
		
		dbImpl.beginTransaction();

		// Return values of insertRow are ignored, so a row that returns -1 does not prevent the
		// commit.
		for(Vector v : args)
		{
			insertRow(v);
		}
		
		dbImpl.setTransactionSuccessful();
		dbImpl.endTransaction();
	}
	
	/**
	 * 删除本表全部数据.
	 * @return 是否删除成功
	 */
	public boolean deleteDatas()
	{
		// Returns false when the table was already empty.
		return db.getDb(true).delete(getTableName(), null, null) > 0;
	}
	
	/**
	 * 打开数据库.
	 * @throws SQLException 出错时抛出
	 */
	public void open() throws SQLException
	{  
        // Each call bumps the shared open count in MyDataBase; pair it with one close().
        db = MyDataBase.open(context); 
	}
	
	/**
	 * 关闭数据库.
	 */
	public void close()
	{
		if(db != null)db.close();  
	}
	
	/**
	 * 返回需要操作的当前表名（必须与实现类里的表名一致）.
	 * @return 表名
	 */
	public abstract String getTableName();
	
	/**
	 * 返回条件查询的游标对象.
	 * @param fields 传回哪些字段？
	 * @param where 查询条件
	 * @return Cursor 游标对象
	 */
	public Cursor query(String[] fields, String where)
	{
		// Read-only handle. where is sent as a raw selection with no bind args, so values must
		// already be quoted inside it.
		return db.getDb(false).query(getTableName(), fields, where, null, null, null, null); 
	}
	  
	/**
	 * 插入一条数据到数据库里.
	 * @param TABLE_NAME 表名
	 * @param nullColumnHack 插入空行时用于补null的列名
	 * @param initialValues 插入数据
	 * @return 新插入行的ID，出错时为-1
	 */
	public long insert(String TABLE_NAME, String nullColumnHack, ContentValues initialValues)
	{
		return db.getDb(true).insert(TABLE_NAME, nullColumnHack, initialValues);
	}

	/** 
	 * 往本表中删除记录.
	 * @param TABLE_NAME 表名
	 * @param where 查询条件
	 * @return 删除成功的条数
	 */
	public long delete(String TABLE_NAME, String where)
	{
		// 删除成功的row数量
		long efeectRow = db.getDb(true).delete(TABLE_NAME, where, null); 
		
		return efeectRow;
	}
	
	/** 
	 * 往表中更新记录.
	 * @param TABLE_NAME 表名
	 * @param values 要更新成什么
	 * @param whereClause 更新条件
	 * @return 更新成功的条数
	 */
	public long update(String TABLE_NAME, ContentValues values, String whereClause)
	{
		// 更新成功的row数量
		long efeectRow = db.getDb(true).update(TABLE_NAME, values, whereClause, null);
		
		return efeectRow;
	}
	
	/**
	 * 获取当前登陆用户uid（本方法仅是方便外部类使用的一个小工具）.
	 * @return
	 */
	public String getLocalUserUid()
	{
		// 取当前登陆用户id
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		return (localRee != null)?localRee.getUser_uid():null;
	}
}
