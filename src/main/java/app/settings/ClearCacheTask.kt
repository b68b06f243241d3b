package app.settings

import android.widget.Toast
import com.bumptech.glide.Glide
import com.example.tvmon.ui.settings.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 캐시 초기화 업무 단위 - 메모리 및 디스크 캐시 모두 삭제
 */
suspend fun ClearCacheTask(activity: SettingsActivity) {
    try {
        val repo = activity.lazyRepo.value
        repo.clearCache()
        
        // 추가 정리
        Glide.get(activity).clearMemory()
        // 디스크 캐시는 백그라운드 스레드에서만 삭제할 수 있음
        withContext(Dispatchers.IO) { Glide.get(activity).clearDiskCache() }
        
        Toast.makeText(activity, "캐시가 삭제되었습니다", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(activity, "캐시 삭제 실패: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
