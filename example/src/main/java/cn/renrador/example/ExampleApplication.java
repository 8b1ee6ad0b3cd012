/*
 * Calls bindFileService right after FileApplication.onCreate, so binding begins as the process
 * starts.
 */
package cn.renrador.example;

import cn.renrador.file.FileApplication;

/**
 * The host app's Application: it starts and binds the SDK's file service.
 */
public class ExampleApplication extends FileApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        bindFileService();
    }
}
