/*
 * Hands out one lazily created locator whose repository is built from the application context on
 * first request, unless one was set earlier through setStore.
 */
package com.renvolor.app;

import com.renvolor.data.DataRepository;

/**
 * 服务定位器
 * 统一管理各种服务
 */
public class ServiceLocator {
    
    private static ServiceLocator instance;
    private DataRepository store;
    
    /**
     * 获取单例实例
     * @return ServiceLocator实例
     */
    public static ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }
    
    /**
     * 获取数据仓库
     * @return 数据仓库实例
     */
    public DataRepository getStore() {
        if (store == null) {
            // Passing null to setStore makes the next getStore call build a new repository.
            store = new DataRepository(RemoteApp.getAppContext());
        }
        return store;
    }
    
    /**
     * 设置数据仓库
     * @param store 数据仓库实例
     */
    public void setStore(DataRepository store) {
        this.store = store;
    }
}
