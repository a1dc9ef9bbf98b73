package xyz.zalberel.main;

interface IVoiceCalling {
    int getServicePid();
}
