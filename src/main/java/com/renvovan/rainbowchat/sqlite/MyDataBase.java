/*
 * Owns the single SQLiteOpenHelper for rainbowchat_pro.db and shares it among the table classes
 * through a reference count. Each TableRoot.open() calls open(), which creates the instance on
 * first use and increments the count. Each close() decrements it, and the helper is closed and the
 * instance dropped only when the count reaches zero. Any version change drops and recreates every
 * table instead of migrating.
 */
package com.renvovan.rainbowchat.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDataBase
{
	public static final String TAG = MyDataBase.class.getSimpleName();
	
	// 数据库名称
	private static final String DB_NAME = "rainbowchat_pro.db";
	// 数据库版本
	private static final int DB_VERSION = 12;
	
	// 把DatabaseHelper类定义在DataBase里，方便DataBase调用
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * 构造函数，负责调用其父类SQLiteOpenHelper的构造函数.
		 * @param context 上下文 
		 */
		public DatabaseHelper(Context context)
		{
			// The database file is opened, and onCreate or onUpgrade run, only when getDb first
			// asks the helper for a database.
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * {@inheritDoc}.
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.d(TAG, "Create Database.");
			
			createAllTables(db);
		}
	
		/**
		 * {@inheritDoc}.
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d(TAG, "Upgrade Database.");
			
			// 执行新版本（newVersion）对应的数据库表结构
			// 【注意】这段代码只能适用于在需要产生数据库表时使用，也就是说本代码把原来的表先删除了，再new出新表
			// 【注意】如果需要做maintain工作而不是新new表，这样的代码将不合适，因为比如老版本中某表有5个字段，在
			//       新版本中，该为6个字段，则数据库务必要maintain掉而不是删除了重新建立
			dropAllTables(db, oldVersion, newVersion);
			// 新建所有表
			onCreate(db);
		}
	}
	
	/** private变量 */
	// 为了里面类创建实例对象方便，只好用静态方法
	private static MyDataBase sInstance = null;
	/**
	 * Number of open() calls not yet matched by close(), shared by all callers.
	 */
	private static int current = 0;  
	private DatabaseHelper mOpenHelper = null;

	/** private方法 */ 
	/**
	 * 构造函数.
	 * @param ctx 上下文 
	 */
	private MyDataBase(Context ctx)
	{
		mOpenHelper = new DatabaseHelper(ctx);
	}
	
	/** public方法 */  
	/**
	 * 获取本类实例.
	 * @param ctx 上下文
	 * @return 本类实例
	 */
    public static synchronized MyDataBase open(Context ctx)  
    {  
        if(sInstance == null)   
        {  
            sInstance = new MyDataBase(ctx);  
        }  
        
        // Counted even when the instance already exists, so every open needs its own close.
        current++;
        
        return sInstance;  
    }  

	/**
	 * 数据库关闭.
	 */
    public void close()  
    {  
    	synchronized(MyDataBase.class)
    	{
    	// Example: after two opens the count is 2; the first close leaves 1 and does nothing, and
    	// the second reaches 0 and closes the helper.
    	if( --current <= 0 )
    	{
	    	try
	    	{
    			if(sInstance != null)
	    		{
	        		mOpenHelper.close();  
	        		// Clearing the singleton makes the next open build a fresh helper instead of
	        		// reusing the closed one.
	        		sInstance = null;
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		Log.w(TAG, e);
	    	}  
	        finally
	        {  
	        	// Resetting to 0 also absorbs surplus close calls, which would otherwise drive the
	        	// count below zero.
	        	current = 0;
	        }  
    	}
    	}
    } 
    
	/**
	 * 返回本类持有的SQLiteOpenHelper对象.
	 * @return mOpenHelper
	 */
	public SQLiteOpenHelper getSQLiteOpenHelper()
	{
		return mOpenHelper;
	}

	/**
	 * 获取数据库实例.
	 * @return 返回db实例
	 */
	public SQLiteDatabase getDb(boolean writeable)
	{
		return writeable ? mOpenHelper.getWritableDatabase() : mOpenHelper.getReadableDatabase();
	}
	
    /** 
     * 建立所有表结构. 
     *  
     * @param db 
     *            数据库 
     */  
    public static void createAllTables(SQLiteDatabase db)
    {
		// chat_msg and alarms_history are defined inline, while the group table uses
		// GroupChatHistoryTable.DB_CREATE; dropAllTables must name the same three tables or the
		// CREATE in onUpgrade fails.
		Log.d(TAG, "新建数据库表结构."); 

		// 创建一对一聊表（即普通单聊）
    	db.execSQL("CREATE TABLE chat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_uid TEXT  ,senderId TEXT,senderDisplayName TEXT,date INTEGER,msgType TEXT,finger_print_of_protocal TEXT,text TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
    	// 创建离线通知消息（即服务器发过来的离线消息）
    	db.execSQL("CREATE TABLE alarms_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,alarmType TEXT,dataId TEXT  ,title TEXT,alarm_content TEXT,date INTEGER,flag_num TEXT,extra_string1 TEXT,is_always_top TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
    	// 创建群聊表
    	db.execSQL(GroupChatHistoryTable.DB_CREATE);
    }

    /** 
     * 删除所有表结构. 
     *  
     * @param db 
     *            数据库 
     * @param oldVersion 
     *            原版本 
     * @param newVersion 
     *            新版本 
     */  
    public static void dropAllTables(SQLiteDatabase db, int oldVersion, int newVersion)  
    {  
    	// IF EXISTS keeps the drop from failing for a table that was never created.
    	Log.d(TAG, "开始删除之前的数据库表结构."); 

    	// 删除一对一聊表（即普通单聊）
        db.execSQL("DROP TABLE IF EXISTS chat_msg");
        // 删除通知警告数据表
        db.execSQL("DROP TABLE IF EXISTS alarms_history"); 
        // 删除群聊表
        db.execSQL("DROP TABLE IF EXISTS " + GroupChatHistoryTable.TABLE_NAME);
    }  
}
