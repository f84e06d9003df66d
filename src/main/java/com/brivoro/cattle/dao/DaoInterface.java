package com.brivoro.cattle.dao;

import java.util.List;
import java.util.Map;

/**
 * 数据库操作接口
 */
public interface DaoInterface {

    /**
     * 增加缓存记录
     * @param data
     * @return true表示有数据插入成功
     */
    public boolean addCache(Object data);
    
    /**
     * 删除缓存
     * @param whereClause
     * @param whereArgs
     * @return true表示删除数据表中的记录大于0
     */
    public boolean deleteCache(String whereClause, String[] whereArgs);
    
    /**
     * 修改缓存
     * @param data
     * @param whereClause
     * @param whereArgs
     * @return true表示有记录被修改
     */
    public boolean updateCache(Object data, String whereClause, String[] whereArgs);
    
    /**
     * 列出所有数据缓存
     * @param whereClause
     * @param whereArgs
     * @return list,主要为sql返回的cursor执行后得到的结果
     */
    public List<Map<String, Object>> listCache(String whereClause, String[] whereArgs);
    
    /**
     * 查看数据缓存
     * @param whereClause
     * @param whereArgs
     * @return map 此处为提供获取数据接口
     */
    public Map<String, Object> viewCache(String whereClause, String[] whereArgs);

    /**
     * Empties the whole cache table. Unlike the other methods it takes no where clause and returns
     * no result.
     */
    void clearFeedTable();
}
