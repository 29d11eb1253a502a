package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

public interface OnBalloonListener {
    void onBalloonShow(BalloonItem balloonItem);

    void onBalloonHide(BalloonItem balloonItem);

    void onBalloonViewClick(BalloonItem balloonItem, View view);

    void onBalloonAnimationStart(BalloonItem balloonItem);

    void onBalloonAnimationEnd(BalloonItem balloonItem);
}
