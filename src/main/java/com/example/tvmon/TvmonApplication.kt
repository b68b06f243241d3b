package com.example.tvmon

import android.app.Application
import androidx.room.Room
import app.scraper.TvmonScraper
import entity.AppDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import repository.ContentRepository
import repository.UserDataRepository

val appModule = module {
    single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "tvmon.db").build() }
    single { get<AppDatabase>().cachedContentDao() }
    single { TvmonScraper() }
    single { ContentRepository(get(), get()) }
    single { UserDataRepository() }
}

class TvmonApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@TvmonApplication)
            modules(appModule)
        }
    }
}
