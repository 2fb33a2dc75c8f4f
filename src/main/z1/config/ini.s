初始化：声明变量
-1:Touch,rad
